package ru.zenrenix.www.Storage.News;

/**
 * One driver news item; saved with Gson, so the field names stay
 */
public class NewsItem {
    public int id;
    public int version;
    public boolean isNew;
    /** Unix time of change, s */
    public int changeTimeSec;
    public String header = "";
    /** Empty - the text has not been received from the server yet */
    public String body = "";
    public boolean isImportant;
}
