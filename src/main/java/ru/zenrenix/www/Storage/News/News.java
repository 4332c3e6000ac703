/*
 * Keeps a static, process-wide cache of news items for the current login, saved as JSON in a file
 * and loaded the first time most accessors run. A server list passed to setNewsList is merged into
 * the cache: items missing from it are dropped, items with a changed version are replaced and new
 * ones are appended, then the cache is saved and sorted and the user is told about unread items.
 * Single items come in through setNewsItem. showNews either marks an item read and requests its
 * content from the network, or opens it for reading. A registered list screen is refreshed after
 * changes.
 */
package ru.zenrenix.www.Storage.News;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.NewsListWrapper;
import ru.zenrenix.www.utils.Utils;

public class News {
    /**
     * Name under which save() stores, and load() reads, the JSON text of the list together with
     * its owning login.
     */
    private static final String FILE_NAME = "driver_news.xml";

    /**
     * Login the cached list belongs to; load() restores it, and setNewsList compares it with the
     * current login to discard another user's news.
     */
    private static String login = "";
    private static ArrayList<NewsItem> fullNewsArray = new ArrayList<>();
    /**
     * Set by load() even when reading fails, so the file is read only the first time an accessor
     * needs it.
     */
    private static boolean loaded = false;
    /**
     * Registered list screen, or null; it is refreshed after changes, and sayCheckNews uses it to
     * choose between a refresh and a delayed popup.
     */
    private static NewsListAct newsListActivity;

    /**
     * Merges a full server list into the cache by id. Example: cache ids {1,2} and list ids {2,3},
     * with id 2 at a new version, give {2 (replaced, changeTimeSec reset to 0), 3}. The caller's
     * item objects are stored in the cache.
     */
    public static void setNewsList(ArrayList<NewsItem> list) {
        try {
            if (fullNewsArray == null) {
                fullNewsArray = new ArrayList<>();
            }
            if (!loaded) {
                load();
            }

            // When the saved login differs from the current one, the old user's items are dropped
            // before merging, so none of them carries over.
            if (!Preferences.getLogin().equals(login)) {
                fullNewsArray.clear();
            }

            // The first pass removes cached items whose id is not in the list; i is decremented
            // after a removal so the element that shifts into slot i is not skipped.
            for (int i = 0; i < fullNewsArray.size(); i++) {
                boolean finded = false;
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).id == fullNewsArray.get(i).id) {
                        finded = true;
                        break;
                    }
                }
                if (!finded) {
                    fullNewsArray.remove(i);
                    i--;
                }
            }

            // The second pass replaces entries whose version changed and appends unknown ids; a
            // matching id with an equal version keeps the cached object and its read state.
            for (int i = 0; i < list.size(); i++) {
                boolean finded = false;
                for (int j = 0; j < fullNewsArray.size(); j++) {
                    if (fullNewsArray.get(j).id == list.get(i).id) {
                        finded = true;
                        if (fullNewsArray.get(j).version != list.get(i).version) {
                            // Zeroing the change time makes sort() place the updated item above
                            // dated items of the same importance.
                            list.get(i).changeTimeSec = 0;
                            fullNewsArray.set(j, list.get(i));
                        }
                        break;
                    }
                }
                if (!finded) {
                    fullNewsArray.add(list.get(i));
                }
            }

            if (!Preferences.getLogin().equals(login)) {
                login = Preferences.getLogin();
            }
            save();

            if (newsListActivity != null) {
                newsListActivity.update();
            }
            sort();
            sayCheckNews();

        } catch (Exception e) {
            Logger.error(e);
        }


    }

    public static void clearNews() {
        fullNewsArray.clear();
    }

    public static int getNewsListSize() {
        if (!loaded) {
            load();
        }

        return fullNewsArray != null ? fullNewsArray.size() : 0;
    }

    public static NewsItem getNews(int position) {
        if (!loaded) {
            load();
        }

        // An out-of-range position returns null instead of throwing.
        return fullNewsArray == null || position < 0 || position >= fullNewsArray.size()
                ? null
                : fullNewsArray.get(position);
    }

    /**
     * Returns the unread item nearest the end of the sorted list, the last item when every item is
     * read, or null when the list is empty.
     */
    public static NewsItem getLastNews() {
        if (!loaded) {
            load();
        }

        if (!fullNewsArray.isEmpty()) {
            for (int i = fullNewsArray.size() - 1; i >= 0; i--) {
                if (fullNewsArray.get(i).isNew) {
                    return fullNewsArray.get(i);
                }
            }

            return fullNewsArray.get(fullNewsArray.size() - 1);
        } else {
            return null;
        }
    }

    public static int getUnreadCount() {
        if (!loaded) {
            load();
        }

        int count = 0;
        for (NewsItem item : fullNewsArray) {
            if (item.isNew) {
                count++;
            }
        }

        return count;
    }

    public static int getImportantUnreadCount() {
        if (!loaded) {
            load();
        }

        int count = 0;
        for (NewsItem item : fullNewsArray) {
            if (item.isNew && item.isImportant) {
                count++;
            }
        }
        return count;
    }

    public static void setNewsListActivity(NewsListAct newsListActivity) {
        News.newsListActivity = newsListActivity;
    }

    /**
     * Refreshes the open list when there are unread items; with no list registered it instead
     * posts a message about one second later. The unread and important-unread counts are read when
     * that message fires, and its action opens the list screen. The unread total is sent to Core
     * either way.
     */
    private static void sayCheckNews() {
        if (!loaded) {
            load();
        }
        if (getUnreadCount() > 0) {
            if (newsListActivity != null) {
                newsListActivity.update();
            } else {
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String message = String.format(Core.getString(R.string.unread_news), getUnreadCount());
                        if (getImportantUnreadCount()> 0 ){
                            message += "\n" + String.format(Core.getString(R.string.unread_important_news), getImportantUnreadCount());
                        }
                        Core.showMessage(
                                message, 3, () -> NewsListAct.show(Core.getMainActivity()));
                    }
                }.sendEmptyMessageDelayed(0, 1000);

            }
        }
         Core.sendUnreadMessageSize();
    }

    /**
     * Writes the current login and the whole list as one JSON object; a failure is only logged and
     * the in-memory list stays as it is.
     */
    private static void save() {
        try {
            NewsListWrapper newsListWrapper = new NewsListWrapper();
            newsListWrapper.setLogin(Preferences.getLogin());
            newsListWrapper.setList(fullNewsArray);

            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(newsListWrapper);
            Utils.saveFileBySerializable(FILE_NAME, json);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Replaces the in-memory list with the file contents. A null read leaves the list empty, and a
     * parse or read failure is logged; loaded is set in every case, so a failed read is not
     * retried.
     */
    private static void load() {
        fullNewsArray.clear();

        try {
            String json = (String) Utils.loadFileBySerializable(FILE_NAME);
            if (json != null) {
                Gson gson = new GsonBuilder().create();
                NewsListWrapper newsListWrapper = gson.fromJson(json, NewsListWrapper.class);
                login = newsListWrapper.getLogin();
                fullNewsArray.addAll(newsListWrapper.getList());
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        loaded = true;
        sort();
    }

    /**
     * Stores one item built from the given fields. An existing id is replaced and counts as new
     * only if its version differs, so stored version 3 and incoming version 3 give isNew false; an
     * unknown id is added as new. The item then goes to showNews, which opens it only if it is
     * read and has a body.
     */
    public static void setNewsItem(int id, int version, int changeTimeSec, String header, String body, boolean isImportant) {
        if (!loaded) {
            load();
        }

        boolean found = false;
        NewsItem item = new NewsItem();
        item.id = id;
        item.version = version;
        item.isNew = true;
        item.changeTimeSec = changeTimeSec;
        item.header = header;
        item.body = body;
        item.isImportant = isImportant;

        for (int i = 0; i < fullNewsArray.size(); i++) {
            if (fullNewsArray.get(i).id == id) {
                item.isNew = fullNewsArray.get(i).version != item.version;
                fullNewsArray.set(i, item);
                found = true;
                break;
            }
        }
        if (!found) {
            fullNewsArray.add(item);
        }

        save();
        if (newsListActivity != null) {
            newsListActivity.update();
        }
        showNews(item);
    }

    /**
     * Replaces the item with the same id or appends it, then saves; unlike the other overload it
     * leaves isNew untouched, refreshes no screen and shows nothing.
     */
    public static void setNewsItem(NewsItem newsItem) {
        if (!loaded) {
            load();
        }

        for (int i = 0; i < fullNewsArray.size(); i++) {
            if (fullNewsArray.get(i).id == newsItem.id) {
                fullNewsArray.set(i, newsItem);
                save();
                return;
            }
        }

        fullNewsArray.add(newsItem);
        save();
    }

    /**
     * Puts important items first and keeps their relative order, because Collections.sort is
     * stable and equal items compare as 0. Among the others, changeTimeSec 0 comes first and then
     * newer before older; for example, times 0, 100 and 300 sort as 0, 300, 100.
     */
    private static void sort() {
        Collections.sort(fullNewsArray, (o1, o2) -> {
            if (o1.isImportant && o2.isImportant) {
                return 0;
            } else if (o1.isImportant) {
                return -1;
            } else if (o2.isImportant) {
                return 1;
            } else {
                if (o1.changeTimeSec == 0 && o2.changeTimeSec == 0) {
                    return 0;
                } else if (o1.changeTimeSec == 0) {
                    return -1;
                } else if (o2.changeTimeSec == 0) {
                    return 1;
                } else {
                    return Integer.compare(o2.changeTimeSec, o1.changeTimeSec);
                }
            }
        });
    }

    /**
     * The position is resolved through getNews, so an invalid position does nothing.
     */
    public static void showNews(int position) {
        showNews(getNews(position));
    }

    private static void showNews(NewsItem newsItem) {
        if (newsItem != null) {
            // A new item, or one with an empty body, is not opened: it is marked read, saved and
            // requested from the server by id. Any other item's stored text is shown in the news
            // screen.
            if (newsItem.isNew || newsItem.body.length() == 0) {
                newsItem.isNew = false;
                save();

                updateNewsListActivity();
                Network.getInstance().sendNewsItemReq(newsItem.id);
            } else {
                NewsAct.show(Core.getMainActivity(), newsItem.header, newsItem.body, newsItem.changeTimeSec);
                sort();
            }
            Core.sendUnreadMessageSize();
        }
    }

    private static void updateNewsListActivity() {
        if (newsListActivity != null) {
            newsListActivity.update();
        }
    }
}
