/*
 * Fills a table with extra-app entries taken from a private saved file and from a remote XML feed.
 * loadMoreApps runs the steps of MoreAppsXmlTask in order on the calling thread. prepare builds a
 * new moreApps list from the saved file, doInBackground fetches and parses the feed and appends
 * its items, and showMoreApps gives the whole list to a MoreAppsAdapter that fills the table. The
 * StrictMode thread policy is relaxed only while these steps run, and any exception they throw
 * ends the sequence without a report.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MoreAppsStore {

    private String fileName;
    private Context appContext;
    /**
     * Replaced by prepare on each loadMoreApps call, then appended to by doInBackground and read
     * by showMoreApps.
     */
    ArrayList<MoreAppsItemView> moreApps;

    public MoreAppsStore(Context context, String file){
        this.appContext = context;
        this.fileName = file;
    }

    /**
     * lines is an output: it is cleared and then gets the name of each saved entry. The two text
     * views go to the adapter unchanged.
     */
    public void loadMoreApps(TableLayout tableLayout, ArrayList<String> lines, TextView primaryText, TextView secondaryText){
        // Needed because doInBackground is called directly on the current thread, and it uses the
        // network; the thread's own policy is back once the table is filled.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            MoreAppsXmlTask moreAppsFetcher = new MoreAppsXmlTask();
            moreAppsFetcher.prepare(lines);
            moreAppsFetcher.doInBackground();
            moreAppsFetcher.showMoreApps(tableLayout, primaryText, secondaryText);
        }
        catch (Exception e){
            e.getMessage();
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

    }

    /**
     * Each line must hold at least four "<separator>" fields, or loading stops at that line; the
     * file is closed either way.
     */
    public void loadFromFile(ArrayList<MoreAppsItemView> apps, ArrayList<String> appNames){
        String line;
        try (BufferedReader file = new BufferedReader(new InputStreamReader(appContext.openFileInput(fileName)))) {
            // Cleared only after the file opens, so when the file is missing appNames keeps its
            // old content and apps gets nothing.
            appNames.clear();
            while( (line = file.readLine()) != null) {
                String[] fields = line.split("<separator>");
                System.out.println(line);
                // The name goes in before the view is built. A line like "A<separator>B" adds "A"
                // to appNames, then fields[2] throws and no view is added for it.
                appNames.add(fields[0]);
                MoreAppsItemView appView = new MoreAppsItemView(appContext,
                       fields[0], fields[1], fields[2], fields[3], true);
                apps.add(appView);
            }
        }
        catch (Exception e){
            e.getMessage();
        }
    }

    /**
     * Extends AsyncTask, but loadMoreApps calls prepare, doInBackground and showMoreApps directly,
     * so they all run on the caller's thread. xmlUrl is read from resources when the task is
     * built.
     */
    private class MoreAppsXmlTask extends AsyncTask<Void, Void, Void> {

        String xmlUrl = appContext.getResources().getString(R.string.XML_database_url_moreapp);

        // constants
        String itemTag = "item";
        String nameTag = "name";
        String locationTag = "location";
        String thumbTag = "thumb";
        String urlTag = "url";

        /**
         * Takes the first element with that tag at any depth under parent. A missing tag makes
         * item(0) null, which getNodeText turns into an empty string.
         */
        public String getElementText(Element parent, String nodeName) {
            return getNodeText(parent.getElementsByTagName(nodeName).item(0));
        }

        // Returns the value of the first text child, or an empty string
        public final String getNodeText(Node node) {
            String text = "";
            if (node != null && node.hasChildNodes()) {
                Node child = node.getFirstChild();
                while (child != null) {
                    // Element children are skipped, so <name><b/>x</name> gives "x", while
                    // <name>a<b/>c</name> gives only "a".
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
            return text;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String xmlStr = this.fetchUrl(xmlUrl);
            org.w3c.dom.Document doc = xmlStr == null ? null : this.parseXml(xmlStr);
            // A failed fetch or a malformed feed adds nothing; the saved entries are still shown.
            if (doc == null) {
                return null;
            }

            // item element
            NodeList nodeList = doc.getElementsByTagName(itemTag);

            // iterate over all the nodes
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                // extract data
                String name = getElementText(element, nameTag);
                String location = getElementText(element, locationTag);
                String thumb = getElementText(element, thumbTag);
                String packageName = getElementText(element, urlTag);
                try {
                    // Undoes text that was decoded as Latin-1 though its bytes were UTF-8. "é"
                    // stored as bytes C3 A9 arrives as the two chars "Ã©", which turn back into
                    // those bytes and decode to "é". Thumb and package name are used as they come.
                    byte ptext[] = name.getBytes("ISO-8859-1");
                    name = new String(ptext, "UTF-8");
                    ptext = location.getBytes("ISO-8859-1");
                    location = new String(ptext, "UTF-8");
                }
                catch (Exception e)
                {
                    e.getMessage();
                }
                // Feed items are appended after the saved entries loaded by prepare, so saved
                // entries come first in the table.
                moreApps.add(new MoreAppsItemView(appContext, name, location, thumb, packageName));

            }

            return null;
        }

        /**
         * A parser setup, syntax or read failure is logged and returned as null, which
         * doInBackground treats as an empty feed.
         */
        public org.w3c.dom.Document parseXml(String xml) {

            org.w3c.dom.Document doc = null;
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setExpandEntityReferences(false);
            try {
                DocumentBuilder db = docFactory.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml));
                doc = db.parse(is);

            } catch (ParserConfigurationException e) {
                Log.e("Error: ", e.getMessage());
                return null;
            } catch (SAXException e) {
                Log.e("Error: ", e.getMessage());
                return null;
            } catch (IOException e) {
                Log.e("Error: ", e.getMessage());
                return null;
            }
            return doc;
        }

        protected void showMoreApps(TableLayout tableLayout, TextView primaryText, TextView secondaryText){
            // Clearing the table first keeps repeated loads from stacking rows.
            tableLayout.removeAllViews();
            MoreAppsAdapter adapter = new MoreAppsAdapter(appContext, moreApps, tableLayout);
            adapter.populateTable(primaryText, secondaryText);

        }

        /**
         * AsyncTask's own onPreExecute has an empty body, so that call does nothing. The entries
         * load through the store returned by MoreAppsList.getUserApps(), not through this object.
         */
        protected void prepare(ArrayList<String> lines){
            super.onPreExecute();

            moreApps = new ArrayList<>();
            MoreAppsList.getUserApps().loadFromFile(moreApps, lines);

        }

        /**
         * A new client is made for each call. The body is returned whatever the HTTP status, and
         * an IOException leaves null.
         */
        public String fetchUrl(String url)  {

            String response = null;

            try {
                cz.msebera.android.httpclient.impl.client.DefaultHttpClient client = new cz.msebera.android.httpclient.impl.client.DefaultHttpClient();
                cz.msebera.android.httpclient.client.methods.HttpGet get = new cz.msebera.android.httpclient.client.methods.HttpGet(url);
                response = cz.msebera.android.httpclient.util.EntityUtils.toString(client.execute(get).getEntity());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            System.out.println("EZZZZZ " + response);
            return response;
        }
    }

}
