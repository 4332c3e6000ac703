/*
 * Keeps the in-memory list of cities with their boundary points, plus a data version, and mirrors
 * it to the app-private file cities.dat. The constructor loads the file at once. setCityRanges
 * replaces the list and writes it back, while clearCityRanges changes memory only. Loading reads
 * the whole file as text, passes it through Utils.XorString and parses the result as XML, taking
 * the version from the root element's attribute and one City per city element.
 */
package ru.zenrenix.www.service;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class CityRanges {
    private Context context;
    /**
     * Created once and then only cleared and refilled, so callers holding the list from
     * getCityRanges see later loads and updates.
     */
    private ArrayList<City> citiesList;
    private int version;


    /**
     * конструктор класса CityRanges. Тут происходит подгрузка информации по городам из файла.
     *
     * @param context контекст сервиса
     */
    CityRanges(Context context) {
        citiesList = new ArrayList<>();
        this.context = context;
        load();
    }

    /**
     * Возвращает список с ранжированными по городам точками с карты
     *
     * @return список с ранжированными по городам точками с карты
     */
    public ArrayList<City> getCityRanges() {
        return citiesList;
    }

    /**
     * Возвращает версию информации о точках принадлежности городам
     */
    public int getVersion() {
        return version;
    }

    public void setCityRanges(ArrayList<City> data, int version) {
        this.version = version;
        // Copies into the existing list instead of replacing it, which keeps references handed out
        // earlier valid. The data is persisted right after.
        citiesList.clear();
        citiesList.addAll(data);
        save();
    }

    public void load() {
        if (citiesList != null)
            citiesList.clear();
        else
            citiesList = new ArrayList<>();
        InputStream is = null;
        // A missing file only logs a warning and returns with an empty list, leaving the version
        // as it was.
        try {
            is = context.openFileInput("cities.dat");
        } catch (FileNotFoundException e) {
            Logger.warning("Not found storage: cities.dat");
        }
        if (is == null) {
            return;
        }
        try {
            DocumentBuilder dbf = DocumentBuilderFactory.newInstance().newDocumentBuilder(); // создаем билдер, который парсит XML
            String s = Utils.XorString(Utils.convertStreamToString(is), "");

            InputStream xmlStream = new ByteArrayInputStream(s.getBytes());
            Document doc = dbf.parse(xmlStream); // парсим
            xmlStream.close();
            is.close();
            if (doc != null) {
                Element rootElement = doc.getDocumentElement(); // получаем рутовый тэг
                // A missing or non-numeric version attribute yields the -1 fallback.
                version = Utils.str2Int(rootElement.getAttribute("version"), -1);

                NodeList cities = doc.getElementsByTagName("city"); // получаем теги <city>
                for (int i = 0; i < cities.getLength(); i++) {
                    Element ePoint = (Element) cities.item(i);
                    City city = new City();
                    city.id = Utils.str2Int(ePoint.getAttribute(""), -1);
                    city.name = ePoint.getAttribute("name");
                    NodeList points = ePoint.getElementsByTagName("");
                    for (int j = 0; j < points.getLength(); j++) {
                        Element point = (Element) points.item(j);
                        TMDriverClasses.MapPoint pointPos = new TMDriverClasses.MapPoint();
                        // A point with bad coordinates is logged but still added, with whatever
                        // coordinates MapPoint holds by default.
                        try {
                            pointPos.lon = Float.parseFloat(point.getAttribute("lon"));
                            pointPos.lat = Float.parseFloat(point.getAttribute("lat"));
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        city.points.add(pointPos);
                    }
                    citiesList.add(city);
                }
            }
        } catch (Exception e) {
            // On a parse failure, cities already added before the failure stay in the list, so the
            // list can end up partial.
            Logger.error(e);
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Сохраняет информацию по нарезке на городы во внутренний файл
     */
    private void save() {
        try {
            if (citiesList == null) {
                return;
            }

            // The XML is built by hand. City names go through htmlEncode so quotes and ampersands
            // cannot break the name attribute.
            StringBuilder  xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            xml.append("<citiesList version=\"");
            xml.append(version);
            xml.append("\">");
            for (int i = 0; i < citiesList.size(); i++) {

                City city = citiesList.get(i);
                xml.append("<city id=\"");
                xml.append(city.id);
                xml.append("\" name=\"");
                xml.append(TextUtils.htmlEncode(city.name));
                xml.append("\">");

                for (int j = 0; j < citiesList.get(i).points.size(); j++) {
                    xml.append("<p lon=\"");
                    xml.append(citiesList.get(i).points.get(j).lon);
                    xml.append("\" lat=\"");
                    xml.append(citiesList.get(i).points.get(j).lat);
                    xml.append("");
                }
                xml.append("</city>");
            }
            xml.append("</citiesList>");
            // Any failure while building or writing is only logged, so the in-memory list and the
            // file can differ afterwards.
            Utils.saveDatFile(context, "cities.dat", xml);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Метод проверет наличие информации по нарезке на городы
     *
     * @return true, если нарезка загружена
     */
    public boolean hasCities() {
        return citiesList.size() > 0;
    }

    public void clearCityRanges() {
        // Memory only: the file is untouched, so a later load restores the saved cities. Version 0
        // here differs from the -1 that load uses when the attribute is missing.
        citiesList.clear();
        version = 0;
    }
}
