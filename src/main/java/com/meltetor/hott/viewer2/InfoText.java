/*
 * Displays an info screen. It applies the orientation stored in Preferences, shows the version
 * label followed by the package's version name, and renders the info string as HTML with clickable
 * links. The info string is fetched through GDE.context rather than this Activity.
 */
package com.meltetor.hott.viewer2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import gde.GDE;

public class InfoText extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(Preferences.getScreenOrientation(this));
        setContentView(R.layout.info);

        // If the package lookup throws NameNotFoundException, the info-text steps after it are
        // skipped and the screen keeps the layout's defaults.
        try {
            TextView infoVersion = (TextView)this.findViewById(R.id.info_version);
            infoVersion.setText(this.getResources().getString(R.string.info_text_version)
                    + " " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);

            TextView infoText = (TextView)this.findViewById(R.id.info_text);
            infoText.setText(Html.fromHtml(GDE.context.getString(R.string.info_text)));
            infoText.setMovementMethod(LinkMovementMethod.getInstance());
            Preferences.setInfoTextRed(this);

        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }

    }

}
