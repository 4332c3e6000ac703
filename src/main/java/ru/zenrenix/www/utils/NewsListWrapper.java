package ru.zenrenix.www.utils;

import java.util.ArrayList;
import java.util.Collection;

import ru.zenrenix.www.Storage.News.NewsItem;

/**
 * The saved news: the login they belong to and the list (Gson)
 */
public class NewsListWrapper {
    private String login = "";
    private ArrayList<NewsItem> list = new ArrayList<>();

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Collection<NewsItem> getList() {
        return list;
    }

    public void setList(ArrayList<NewsItem> list) {
        this.list = list;
    }
}
