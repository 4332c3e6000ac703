/*
 * Keeps two lists of message templates, one set by the server with a version number and one edited
 * by the user, and stores both in one XML file in app-private storage. The single instance reads
 * the file when it is first created, and every change rewrites the whole file from both lists.
 * Server texts are written as template elements and user texts as customer_template elements, each
 * in a name attribute, with the version on the root element. getAllTemplates returns server
 * entries first, then user ones, tagged System or User.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TemplateStorage {
    private final static String FILE_TEMPLATES = "msg_templates.xml";

    private ArrayList<String> serverTemplates = new ArrayList<>();
    private ArrayList<String> customTemplates = new ArrayList<>();

    /**
     * Version of the server set; -1 means it has not been read yet. It is static so
     * getVersionTemplates can read it from the file without building the instance.
     */
    private static int versionTemplates = -1;

    /**
     * volatile together with the double-checked lock below lets only one instance be created, and
     * other threads see it fully built.
     */
    private volatile static TemplateStorage instance;
    public static TemplateStorage getInstance() {
        if (instance == null) {
            synchronized(TemplateStorage.class) {
                if (instance == null) {
                    instance = new TemplateStorage();
                }
            }
        }
        return instance;
    }

    /**
     * While the version is still -1, only the root attribute is read; a missing file or a bad
     * number leaves it at -1.
     */
    public static int getVersionTemplates() {
        if (versionTemplates == -1) loadTemplatesOnlyVersion();
        return versionTemplates;
    }

    private TemplateStorage() {
        loadTemplates();
    }

    /**
     * Replaces only the server set with a copy of the given list, keeps the user templates, and
     * saves at once.
     */
    public static void setTemplates(ArrayList<String> templates, int version) {
        getInstance().serverTemplates = new ArrayList<>(templates);
        versionTemplates = version;
        getInstance().saveTemplates();
    }

    public static ArrayList<Template> getAllTemplates() {
        ArrayList<Template> allTemplates = new ArrayList<>();

        addTemplateInList(allTemplates, getInstance().serverTemplates, false);
        addTemplateInList(allTemplates, getInstance().customTemplates, true);

        return allTemplates;
    }

    /**
     * Parses the whole file but reads only the version; the finally block closes the stream even
     * when parsing fails.
     */
    private static void loadTemplatesOnlyVersion() {
        try {
            FileInputStream fis = Core.getApplication().openFileInput(FILE_TEMPLATES);
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document xmlDoc = builder.parse(fis, null);
                try {
                    versionTemplates = Integer.parseInt(xmlDoc.getDocumentElement().getAttribute("version"));
                } catch (NumberFormatException e) {
                    Logger.error(e);
                }
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException ignored) {

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void addTemplateInList(ArrayList<Template> traget, ArrayList<String> source, boolean isUser) {
        for (String st : source) {
            traget.add(new Template(st, isUser ? TemplateType.User : TemplateType.System));
        }
    }

    /**
     * Removes the first equal entry; the file is rewritten even when nothing matched.
     */
    public static void delCustomerTemplate(String template) {
        getInstance().customTemplates.remove(template);
        getInstance().saveTemplates();
    }

    public static void addEditOrDelCustomerTemplate(String oldTemplate, String newTemplate) {
        // Both empty: nothing to do. Old only: delete it. New only: append it. Both: replace the
        // old text in place, or append the new one when the old is not among the user's.
        if (Utils.isEmpty(oldTemplate) && Utils.isEmpty(newTemplate)) {
            return;
        }

        TemplateStorage instance = getInstance();
        if (!Utils.isEmpty(oldTemplate) && Utils.isEmpty(newTemplate)) {
            instance.customTemplates.remove(oldTemplate);
        } else {
            if (Utils.isEmpty(oldTemplate) && !Utils.isEmpty(newTemplate)) {
                instance.customTemplates.add(newTemplate);
            } else {
                // Only the first equal entry is replaced: with ["a", "b", "a"], editing "a" to "c"
                // gives ["c", "b", "a"].
                int index = instance.customTemplates.indexOf(oldTemplate);
                if (index >= 0) instance.customTemplates.set(index, newTemplate);
                else instance.customTemplates.add(newTemplate);
            }
        }
        instance.saveTemplates();
    }

    /**
     * Each text goes through Utils.textToXml before it is placed in an attribute. The root carries
     * the static version, so server and user lists are always written together with it. Failures
     * are only logged.
     */
    private void saveTemplates() {
        try {
            OutputStreamWriter xmlStream = new OutputStreamWriter(Core.getApplication().openFileOutput(FILE_TEMPLATES, Context.MODE_PRIVATE));
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            xml.append("<templatesList version=\"").append(versionTemplates).append("\">");

            for (String server : serverTemplates) {
                xml.append("<template name=\"").append(Utils.textToXml(server)).append("\" />");
            }

            for (String customer : customTemplates) {
                xml.append("<customer_template name=\"").append(Utils.textToXml(customer)).append("\" />");
            }

            xml.append("</templatesList>");
            try {
                xmlStream.write(xml.toString());
            } finally {
                xmlStream.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Both lists are reset before the file is opened, so a missing file leaves them empty and the
     * version unchanged. A non-numeric version is logged and the templates are still read.
     * getElementsByTagName returns matches in document order, so the saved order is kept.
     */
    private void loadTemplates() {
        try {
            serverTemplates = new ArrayList<>();
            customTemplates = new ArrayList<>();

            FileInputStream fis = Core.getApplication().openFileInput(FILE_TEMPLATES);
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document xmlDoc = builder.parse(fis, null);
                try {
                    versionTemplates = Integer.parseInt(xmlDoc.getDocumentElement().getAttribute("version"));
                } catch (NumberFormatException e) {
                    Logger.error(e);
                }

                NodeList templates = xmlDoc.getElementsByTagName("template");
                for (int i = 0; i < templates.getLength(); i++) {
                    Element template = (Element) templates.item(i);
                    serverTemplates.add(template.getAttribute("name"));
                }

                templates = xmlDoc.getElementsByTagName("customer_template");
                for (int i = 0; i < templates.getLength(); i++) {
                    Element template = (Element) templates.item(i);
                    customTemplates.add(template.getAttribute("name"));
                }

            } finally {
                fis.close();
            }
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            Logger.error(e);
        }
    }

}
