package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Photo.CameraAngle
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.Storage.Photo.PhotoTask
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.ui.PhotoDialogAct

/**
 * The photo step: a photo for each photo view the taxi service asks for, taken in PhotoDialogAct.
 */
class CandidatePhotoFragment : CommonFragment() {
    private val adapter by lazy { PhotoAdapter(tasks()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_candidate_photo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recyclerPhotoView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CandidatePhotoFragment.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged() // back from a photo
    }

    /**
     * A task for each photo view, in their order; PhotoStorage holds the same list, so that
     * PhotoDialogAct takes the photos into it and Candidate uploads them from it.
     */
    private fun tasks(): PhotoTaskList = Candidate.candidateAttrs.photoTasks ?: PhotoTaskList().also { list ->
        Candidate.taxiPhotoViews?.forEach { list.add(PhotoTask(CameraAngle(it.id, it.attrRecord?.name), false, false)) }
        Candidate.candidateAttrs.photoTasks = list
        PhotoStorage.getInstance().refreshCandidateTaskList(list)
    }

    fun confirmInput() = getFirstBadTaskId() < 0

    /** The first photo view without a photo ready; -1: none. */
    fun getFirstBadTaskId() = adapter.tasks.firstOrNull { !it.isNeedSend }?.id ?: -1

    fun fillPhotoViews() {
        Candidate.candidateAttrs.photoViews = ArrayList(Candidate.taxiPhotoViews ?: ArrayList())
    }

    class PhotoAdapter(val tasks: PhotoTaskList) : RecyclerView.Adapter<PhotoAdapter.Holder>() {
        class Holder(row: View) : RecyclerView.ViewHolder(row)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_photo_task, parent, false))

        override fun getItemCount() = tasks.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val task: PhotoTask = tasks[position]
            holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(task.statusIcon)
            holder.itemView.findViewById<TextView>(R.id.tv_text).text = task.name
            holder.itemView.findViewById<TextView>(R.id.tv_info).text = task.statusText
            holder.itemView.setOnClickListener { PhotoDialogAct.show(it.context, task.id) }
        }

        /** The task's row; -1: none. */
        fun getPositionById(id: Int) = tasks.indexOfFirst { it.id == id }
    }
}
