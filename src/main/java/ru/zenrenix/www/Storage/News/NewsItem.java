package ru.zenrenix.www.Storage.News;

/**
 * One driver news item; saved with Gson, so the field names stay
 */
public class NewsItem {
    public int id;
    public int version;
    public boolean isNew;
    /** Unix-время изменения, с */
    public int changeTimeSec;
    public String header = "";
    /** Пустой - текст ещё не получен с сервера */
    public String body = "";
    public boolean isImportant;
}
