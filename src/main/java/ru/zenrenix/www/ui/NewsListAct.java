/*
 * Lists news items from the News store through the row and click hooks of CommonListAct. Rows are
 * filled by index from News, and a tap passes the position back to News.showNews. While resumed
 * the activity registers itself with News, and the registration is cleared only when the activity
 * is finishing.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.utils.Utils;

public class NewsListAct extends CommonListAct {

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_not_news;
    }

    @Override
    protected Object getListItem(int index) {
        return News.getNews(index);
    }

    @Override
    protected int getListCount() {
        return News.getNewsListSize();
    }

    @Override
    protected void onClickItem(int position, View v) {
        News.showNews(position);
    }

    @Override
    protected void configureView(int position, View v) {
        // A null item gets a "-" header, and the other row views are left as they are.
        NewsItem news = (NewsItem) getListItem(position);

        ((TextView) v.findViewById(R.id.tv_text)).setText(null != news ? news.header : "-");

        // Unread items show a "!" badge and hide the body and time; read items hide the badge and
        // show the body preview and change time. The icon is tinted red for important items and
        // gray otherwise.
        if (null != news) {
            TextView txtInfo = v.findViewById(R.id.tv_info);
            setViewVisibility(txtInfo, !news.isNew);
            txtInfo.setText(news.body);

            TextView txtBadge = v.findViewById(R.id.badge_text);
            txtBadge.setVisibility(news.isNew ? View.VISIBLE : View.GONE);
            txtBadge.setText("!");

            TextView txtTime = v.findViewById(ru.taxi.id2788.R.id.tv_time);
            setViewVisibility(txtTime, !news.isNew);
            txtTime.setText(Utils.unixDate2Text(this, news.changeTimeSec));

            ((ImageView) v.findViewById(R.id.imageView)).setColorFilter(getResources().getColor(news.isImportant ? R.color.red : R.color.gray), PorterDuff.Mode.SRC_ATOP);
        }

    }

    @Override
    protected int getCaptionResource() {
        return R.string.news;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_news;
    }

    @Override
    protected void onResume() {
        super.onResume();
        News.setNewsListActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that is not finishing, such as another screen opening on top, leaves the
        // registration in place.
        if (isFinishing()) {
            News.setNewsListActivity(null);
        }
    }

    /**
     * Brings an existing list to the front instead of stacking a second one; returns false when
     * the activity cannot be started.
     */
    public static boolean show(Context context) {
        try {
            Intent mIntent = new Intent(context, NewsListAct.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(mIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
