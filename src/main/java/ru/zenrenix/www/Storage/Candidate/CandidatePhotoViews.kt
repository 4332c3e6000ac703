package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/** One photo of the application: the photo and the photo view it shows. */
class CandidatePhotoViews {
    var relationships: PhotoView? = null
    @SerializedName("attributes")
    var attrPhoto: Photo? = null
}

class PhotoView {
    var attributes: PhotoViewData? = null
}

class PhotoViewData {
    @SerializedName("photo_view")
    var view: Attribute? = null
}

class Photo {
    /** The JPEG file in base64 */
    var photo = ""
}
