/*
 * Builds one row of an other-apps list from a name, description, image link and package name, and
 * downloads the image into the thumbnail while the row is built. The package name is kept in url
 * and returned by getUrl. The download button is only looked up here and gets no click handling.
 * markPlaying makes the name white and shows the icon, but nothing in this class reverses that
 * look.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One row of the other-apps list; its views keep the station row's ids.
 */
public class MoreAppsItemView extends LinearLayout {

    public TextView nameView;
    public ImageView playIcon;
    private boolean playing = false;
    public String url;
    public String imageUrl;
    public TextView descriptionView;
    public ImageView thumbnail;
    public Button downloadButton;


    public MoreAppsItemView(Context context, String appName, String appDescription, String imageLink, String packageName) {
        super(context);
        inflate(context, R.layout.list_item_moreapps, this);
        descriptionView = findViewById(R.id.radioListLocation);
        descriptionView.setText(appDescription);
        nameView = findViewById(R.id.radioListName);
        nameView.setText(appName);
        imageUrl = imageLink;
        url = packageName;
        Log.d("KKKKKKK", imageUrl);

        thumbnail = findViewById(R.id.radioThumbnail);
        playIcon = findViewById(R.id.isPlay);

         Bitmap bitmap = null;
        // Opens the network stream in the constructor on the calling thread, and closes it after
        // decoding; any failure leaves the thumbnail empty.
        try (InputStream imageStream = new URL(imageUrl).openStream()) {
            // decodeStream also returns null for data that is not a decodable image, which leaves
            // the thumbnail empty in the same way.
            bitmap = BitmapFactory.decodeStream(imageStream);
        } catch (Exception e) {
            Log.e("Error Message", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        thumbnail.setImageBitmap(bitmap);
        downloadButton = findViewById(R.id.radioDownload);


    }

    /**
     * Like the other constructor, this one loads the image from the image link; it ignores playing.
     */
    public MoreAppsItemView(Context context, String appName, String appDescription, String imageLink, String packageName, boolean playing) {
        super(context);
        inflate(context, R.layout.list_item_moreapps, this);
        descriptionView = findViewById(R.id.radioListLocation);
        descriptionView.setText(appDescription);
        nameView = findViewById(R.id.radioListName);
        nameView.setText(appName);
        imageUrl = imageLink;
        url = packageName;
Log.d("NNNNN", url);
        thumbnail = findViewById(R.id.radioThumbnail);
        playIcon = findViewById(R.id.isPlay);

        // This constructor opens an explicit HttpURLConnection. Only IOException is caught, which
        // covers a malformed link or a failed connection. The thumbnail is set only after a
        // successful decode, so on failure it keeps whatever the layout gave it.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            // With default Options the image is decoded at its full size.
            Bitmap myBitmap = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
            inputStream.close();
            connection.disconnect();

            thumbnail.setImageBitmap(myBitmap);
            } catch (IOException e) {
            e.printStackTrace();
        }

        downloadButton = findViewById(R.id.radioDownload);

    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * setPlaying(false) later clears only the flag, not the white name or the visible icon.
     */
    public void markPlaying() {
        nameView.setTextColor(Color.WHITE);
        playIcon.setVisibility(VISIBLE);
        playing = true;
    }

    /**
     * Reads back the text that the constructor put into the view, not a separate field.
     */
    public String getDescription() {
        return descriptionView.getText().toString();
    }

    public String getName() {
        return nameView.getText().toString();
    }

    public String getUrl() {
        return url;
    }

    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }
}
