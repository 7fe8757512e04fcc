/*
 * Holds the station list shown in a RecyclerView, built from stations saved in a private file and
 * from a remote XML feed. fetchStations runs the StationXmlTask steps in order on the calling
 * thread. prepare assigns a new static stations list and fills it from the saved file through
 * MainActivity.getUserRadios(), doInBackground appends one station per feed item, and showStations
 * binds a RadioListView to the whole list. filterStations later searches that same static list,
 * and removeStation rewrites the saved file without the named station.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StationStore {

	/**
	 * Static, so every instance shares it. filterStations reads it without a null check, so
	 * fetchStations must have run first.
	 */
	public static ArrayList<RadioItemView> stations;
	private String fileName;
	private Context appContext;



	public StationStore(Context context, String file){
		this.appContext = context;
		this.fileName = file;
	}

	/**
	 * Returns null, not an empty list, when the file cannot be opened or read, as when nothing has
	 * been saved yet.
	 */
	public ArrayList<String> readLines(){
		ArrayList<String> result = new ArrayList<String>();

		try (BufferedReader file = new BufferedReader(new InputStreamReader(appContext.openFileInput(fileName)))) {
			String line = null;
			while( (line = file.readLine()) != null) {
				result.add(line);
			}
		}
		catch (Exception e){
			e.getMessage();
			return null;
		}
		return result;
	}

	/**
	 * query is matched as given against the lowercased name and frequency, so it must be
	 * lowercase: "fm" matches "98.5 FM", while "FM" matches nothing.
	 */
	public void filterStations(RecyclerView stationList, TextView radioTitle, TextView radioName, String query,
							   PlaybackListener listener){
		ArrayList<RadioItemView> stationsCopy = new ArrayList<>();
		for (int i=0;i<stations.size();i++) {
			if (stations.get(i) != null)
			{
				// Runs for every station, matched or not: a station marked playing is marked
				// stopped unless its URL equals RadioPlayer.getDefaultTitle().
				if (!stations.get(i).getUrl().equals(RadioPlayer.getDefaultTitle()) && stations.get(i).isPlaying())
					stations.get(i).markStopped();
				if (stations.get(i).getName().toLowerCase().contains(query) ||
						stations.get(i).getFrequency().toLowerCase().contains(query) ){
					stationsCopy.add(stations.get(i));
				}
			}

		}
		for (int i=0;i<stationsCopy.size();i++)
		{
			// The filtered list holds the same objects as stations, not copies. withSearchId is
			// called on them with positions 0, 1, 2 and so on, in filtered order.
			stationsCopy.get(i).withSearchId(i);
		}
		RadioListView adapter = new RadioListView(appContext, stationsCopy, stationList);
		adapter.setPlaybackListener(listener);

	}

	/**
	 * lines is an output: loadFromFile clears it and adds the name of each saved station.
	 */
	public void fetchStations(RecyclerView stationList, ArrayList<String> lines, TextView radioTitle, TextView radioName,
							  PlaybackListener listener){
		// Allows network access on the calling thread, because the task body below is run directly
		// and not through execute(); the thread's own policy is back once the list is shown.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {
			StationXmlTask stationFetcher = new StationXmlTask();
			stationFetcher.prepare(lines);
			stationFetcher.doInBackground();
			stationFetcher.showStations(stationList, radioTitle, radioName, listener);
		}
		catch (Exception e){
			e.getMessage();
		}
		finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}

	}

	public void loadFromFile(ArrayList<RadioItemView> stations, ArrayList<String> favStations){
		String line;
		try (BufferedReader file = new BufferedReader(new InputStreamReader(appContext.openFileInput(fileName)))) {
			// Cleared only once the file opens, so a missing file leaves favStations as it was and
			// adds no station.
			favStations.clear();
			while( (line = file.readLine()) != null) {
				// A line with fewer than three fields throws here. The catch below then ends
				// loading, and earlier lines stay in the list; the file is closed either way.
				String[] radio = line.split("<separator>");
				System.out.println(line);
				// The name is added before the view is built, so for a two-field line favStations
				// gets the name but stations gets no entry.
				favStations.add(radio[0]);
				RadioItemView radioView = new RadioItemView(appContext,
						radio[0], radio[1], radio[2], true);
				stations.add(radioView);
			}
		}
		catch (Exception e){
			e.getMessage();
		}
	}

	public boolean removeStation(String stationName){
		try {
			// When readLines returns null, lines.size() throws and the method returns false. The
			// file is opened for writing, which empties it, only once the new content is built.
			ArrayList<String> lines = readLines();
			String content = "";
			for (int i = 0; i < lines.size(); i++) {
				String[] radio = lines.get(i).split("<separator>");

				// Lines are rejoined with "\n" between them, and each line whose first field
				// matches is dropped. From A, B, C, removing B gives "A\nC", since a matching
				// middle line fits no branch. Removing C gives "A\nB\n", which keeps the newline
				// after B.
				if (!radio[0].equals(stationName) && ( i < lines.size() - 1))
					content += lines.get(i) + "\n";
				else if (radio[0].equals(stationName) && ( i == lines.size() - 1 ))
					continue;
				else if (!radio[0].equals(stationName) && ( i == lines.size() - 1 ))
					content += lines.get(i);
			}
			FileOutputStream fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();
		}
		catch (Exception e)
		{
			e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Extends AsyncTask, yet fetchStations calls its steps directly on the caller's thread. xmlUrl
	 * comes from resources when the task is created.
	 */
	private class StationXmlTask extends AsyncTask<Void, Void, Void> {

		String xmlUrl = appContext.getResources().getString(R.string.XML_database_url);

		// constants
		String itemTag = "item";
		String nameTag = "name";
		String locationTag = "location";
		String urlTag = "url";

		/**
		 * Only the first matching element at any depth counts, and a missing tag yields an empty
		 * string.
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
			Document doc = xmlStr == null ? null : this.parseXml(xmlStr);
			// A failed fetch or a malformed feed adds nothing; the saved stations are still shown.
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
				String radioUrl = getElementText(element, urlTag);
				// Repairs UTF-8 text read as Latin-1 by turning each char back into its byte and
				// decoding the bytes as UTF-8. The stream URL is left as it is.
				try {
					byte ptext[] = name.getBytes("ISO-8859-1");
					name = new String(ptext, "UTF-8");
					ptext = location.getBytes("ISO-8859-1");
					location = new String(ptext, "UTF-8");
				}
				catch (Exception e)
				{
					e.getMessage();
				}
				// Fetched stations are added after the saved ones; the id and place go on the one just added.
				stations.add(new RadioItemView(appContext, name, location, radioUrl));
				// i counts feed items only, so with two saved stations the first feed station sits
				// at position 2 but gets search id 0.
				stations.get(stations.size() - 1).withSearchId(i);
				stations.get(stations.size() - 1).withPlace(location);

			}

			return null;
		}

		/**
		 * Any parser setup, syntax or read failure is logged and becomes null, which
		 * doInBackground treats as no feed.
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

		protected void showStations(RecyclerView stationList, TextView radioTitle, TextView radioName,
									PlaybackListener listener){
			RadioListView adapter = new RadioListView(appContext, stations, stationList);
			adapter.setPlaybackListener(listener);

		}

		/**
		 * AsyncTask's base onPreExecute has an empty body. A new list is assigned, so an adapter
		 * built from the previous list keeps that old list.
		 */
		protected void prepare(ArrayList<String> lines){
			super.onPreExecute();

			stations = new ArrayList<>();
			MainActivity.getUserRadios().loadFromFile(stations, lines);

		}

		/**
		 * A new client is made for each call, and the body is returned whatever the HTTP status.
		 */
		public String fetchUrl(String url)  {

			String response = null;

			try {
				cz.msebera.android.httpclient.impl.client.DefaultHttpClient client = new cz.msebera.android.httpclient.impl.client.DefaultHttpClient();
				cz.msebera.android.httpclient.client.methods.HttpGet get = new cz.msebera.android.httpclient.client.methods.HttpGet(url);
				// Returns null on an I/O failure, and doInBackground then adds no station.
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
