/*
 * Builds the preferences screen as a row of icon-only tabs, each hosting the Preferences activity
 * started with a "preference_type" extra that picks one section by its Type ordinal. onCreate
 * creates the tabs in a fixed order: basics, table, curves, maps, time, vario, warnings and
 * announcements. Three next-switch tabs and music follow only when the stored protocol type is 2,
 * and contest always comes last. The window title joins the short app name with the announcement
 * configuration from the launching intent, and a result carrying a connectivity flag is set before
 * the user can leave.
 */
package com.meltetor.hott.viewer2;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.meltetor.hott.viewer2.Preferences.Type;

import java.util.Locale;

public class PreferencesTabActivity extends TabActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The requested orientation is read from Preferences each time this screen is created.
    this.setRequestedOrientation(Preferences.getScreenOrientation(this));
    setContentView(R.layout.preferences_tab_main);

    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // The title reads "<short app name> - <configuration>", e.g. configuration "A" gives "<short
      // name> - A". If the extra is absent, getString returns null and the title ends in "null".
      setTitle(String.format(Locale.getDefault(), "%s - %s",
          this.getResources().getString(R.string.app_name_short), extras.getString("announcement_configuration")));
      if (extras.getInt("bluetooth_state") != 0) {
        switch (extras.getInt("bluetooth_state")) {
          default:
            break;
        }
      }
    }

    // Tabs appear in the order they are added below, so moving an addTab call reorders the screen.
    TabHost tabHost = getTabHost();

    TabSpec tabSpec1, tabSpec2, tabSpec3, tabSpec4, tabSpec5, tabSpec6, tabSpec7, tabSpec8, tabSpec9, tabSpec10, tabSpec11;
    // basics
    tabSpec1 = tabHost.newTabSpec("BASICS");
    // An empty label with a drawable gives an icon-only tab, and the tag string is what identifies
    // the tab in code.
    tabSpec1.setIndicator("", this.getResources().getDrawable(R.drawable.maintenance));
    {
      Intent intent = new Intent(this, Preferences.class);
      // Only the Type ordinal is passed, so each tab depends on the declaration order of
      // Preferences.Type, and Preferences has to map the integer back with the same enum.
      intent.putExtra("preference_type", Type.BASICS.ordinal());
      tabSpec1.setContent(intent);
    }
    tabHost.addTab(tabSpec1);

    // table view
    tabSpec2 = tabHost.newTabSpec("TABLEVIEW");
    tabSpec2.setIndicator("", this.getResources().getDrawable(R.drawable.view));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.VIEW.ordinal());
      tabSpec2.setContent(intent);
    }
    tabHost.addTab(tabSpec2);

    // curves view
    tabSpec3 = tabHost.newTabSpec("CURVESVIEW");
    tabSpec3.setIndicator("", this.getResources().getDrawable(R.drawable.curves));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.CURVES.ordinal());
      tabSpec3.setContent(intent);
    }
    tabHost.addTab(tabSpec3);

    // maps view
    tabSpec8 = tabHost.newTabSpec("MAPSVIEW");
    tabSpec8.setIndicator("", this.getResources().getDrawable(R.drawable.globus));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.MAPS.ordinal());
      tabSpec8.setContent(intent);
    }
    tabHost.addTab(tabSpec8);

    // time
    tabSpec4 = tabHost.newTabSpec("TIME");
    tabSpec4.setIndicator("", this.getResources().getDrawable(R.drawable.time));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.TIME.ordinal());
      tabSpec4.setContent(intent);
    }
    tabHost.addTab(tabSpec4);

    // vario
    tabSpec5 = tabHost.newTabSpec("VARIO");
    tabSpec5.setIndicator("", this.getResources().getDrawable(R.drawable.vario));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.VARIO.ordinal());
      tabSpec5.setContent(intent);
    }
    tabHost.addTab(tabSpec5);

    // warnings
    tabSpec6 = tabHost.newTabSpec("WARN");
    tabSpec6.setIndicator("", this.getResources().getDrawable(R.drawable.warn));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.WARNINGS.ordinal());
      tabSpec6.setContent(intent);
    }
    tabHost.addTab(tabSpec6);

    // announcements
    tabSpec7 = tabHost.newTabSpec("ANNOUNCE");
    tabSpec7.setIndicator("", this.getResources().getDrawable(R.drawable.announcements));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.ANNOUNCEMENTS.ordinal());
      tabSpec7.setContent(intent);
    }
    tabHost.addTab(tabSpec7);

    // tabs only shown for protocol type 2
    if (Preferences.getProtocolType(this) == 2) {
      // next switch
      tabSpec9 = tabHost.newTabSpec("NEXT_SWITCH_1");
      // These four tabs exist only for protocol type 2, which gives thirteen tabs. Any other type
      // gives nine, with contest directly after announcements.
      tabSpec9.setIndicator("", this.getResources().getDrawable(R.drawable.next_value_switch1));
      {
        Intent intent = new Intent(this, Preferences.class);
        intent.putExtra("preference_type", Type.NEXT_SWITCH_1.ordinal());
        tabSpec9.setContent(intent);
      }
      tabHost.addTab(tabSpec9);

      tabSpec10 = tabHost.newTabSpec("NEXT_SWITCH_2");
      tabSpec10.setIndicator("", this.getResources().getDrawable(R.drawable.next_value_switch2));
      {
        Intent intent = new Intent(this, Preferences.class);
        intent.putExtra("preference_type", Type.NEXT_SWITCH_2.ordinal());
        tabSpec10.setContent(intent);
      }
      tabHost.addTab(tabSpec10);

      tabSpec11 = tabHost.newTabSpec("NEXT_SWITCH_3");
      tabSpec11.setIndicator("", this.getResources().getDrawable(R.drawable.next_value_switch3));
      {
        Intent intent = new Intent(this, Preferences.class);
        intent.putExtra("preference_type", Type.NEXT_SWITCH_3.ordinal());
        tabSpec11.setContent(intent);
      }
      tabHost.addTab(tabSpec11);

      // music
      TabSpec tabSpec12 = tabHost.newTabSpec("MUSIC");
      tabSpec12.setIndicator("", this.getResources().getDrawable(R.drawable.music));
      {
        Intent intent = new Intent(this, Preferences.class);
        intent.putExtra("preference_type", Type.MUSIC.ordinal());
        tabSpec12.setContent(intent);
      }
      tabHost.addTab(tabSpec12);
    }

    // contest
    TabSpec tabSpec13 = tabHost.newTabSpec("CONTEST");
    // Contest is added after the optional block, so it is always the last tab, either ninth or
    // thirteenth.
    tabSpec13.setIndicator("", this.getResources().getDrawable(R.drawable.contest));
    {
      Intent intent = new Intent(this, Preferences.class);
      intent.putExtra("preference_type", Type.CONTEST.ordinal());
      tabSpec13.setContent(intent);
    }
    tabHost.addTab(tabSpec13);

    // The result is set once at creation, so however the activity closes, the caller receives
    // RESULT_OK with "connectivity" holding the string "true", not a boolean extra.
    Intent resultIntent = new Intent();
    resultIntent.putExtra("connectivity", String.valueOf(true));
    setResult(RESULT_OK, resultIntent);
  }
}
