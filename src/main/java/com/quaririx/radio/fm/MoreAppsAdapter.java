/*
 * Fills a table with other-apps rows and gives each row's download button a listener that stores
 * the row's name and package in static fields and then shows one static dialog. Confirming that
 * dialog opens the store page for the stored package, and cancelling only dismisses it. showDialog
 * must run before any row is tapped, since the listener shows whatever dialog showDialog last
 * built. Because the selection is static, the row tapped last wins across all adapters.
 */
package com.quaririx.radio.fm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.util.ArrayList;

/**
 * Puts the other-apps rows into a table. A row's download button selects that row and asks, in
 * one dialog shared by every row, whether to open the app's store page.
 */
public class MoreAppsAdapter {

    /**
     * Static, so the title of the row tapped last can still be read after the dialog has closed.
     */
    private static String selectedTitle;
    private static String selectedPackage;
    /**
     * Null until showDialog builds it, and each later call replaces it.
     */
    private static Dialog downloadDialog;

    private ArrayList<MoreAppsItemView> apps;
    private TableLayout tableLayout;

    public MoreAppsAdapter(Context context, ArrayList<MoreAppsItemView> apps, TableLayout tableLayout) {
        this.apps = apps;
        this.tableLayout = tableLayout;
    }

    public static String getSelectedTitle() {
        return selectedTitle;
    }

    public static void setSelectedTitle(String title) {
        selectedTitle = title;
    }

    /**
     * The two text views are not used for the rows; they are kept for the caller's signature.
     */
    public void populateTable(TextView primaryText, TextView secondaryText) {
        for (final MoreAppsItemView app : apps) {
            // Each listener captures its own row, so a tap records that row and not the last one
            // in the list.
            app.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTitle = app.getName();
                    selectedPackage = app.getUrl();
                    downloadDialog.show();
                }
            });
            tableLayout.addView(app);
        }
    }

    public static void showDialog(final Context context, int width, int height) {
        downloadDialog = new Dialog(context);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.delete_radio_dialog);
        downloadDialog.getWindow().setLayout(width, height);
        downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) downloadDialog.findViewById(R.id.dialogTitle)).setText("Download");
        ((TextView) downloadDialog.findViewById(R.id.dialogQuestion)).setText("Open this app's store page?");
        Button cancelButton = downloadDialog.findViewById(R.id.cancel);
        Button confirmButton = downloadDialog.findViewById(R.id.confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + selectedPackage)));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
            }
        });
    }
}
