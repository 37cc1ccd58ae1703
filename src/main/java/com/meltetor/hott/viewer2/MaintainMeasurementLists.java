/*
 * Lists the measurement lists stored in ConfigurationSetDataBase through a cursor-backed ListView.
 * Tapping a row returns its id and announcement configuration as the activity result, saves the id
 * with Preferences.setID and finishes. A context menu deletes a list, and the options menu adds
 * one through ConfigureMeasurementList, exports or imports. The cursor opened in onCreate is
 * requeried on resume, after a delete and after an import, and closed in onDestroy.
 */
package com.meltetor.hott.viewer2;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.Locale;

/**
 * This class lists the stored measurement lists and allows adding, deleting, exporting and importing them
 */
public class MaintainMeasurementLists extends AppCompatActivity {

	/**
	 * Menu item ids: ADD, EXPORT and IMPORT go in the options menu, DELETE in the row context
	 * menu.
	 */
	private static final int	ADD	= 1, DELETE = 2, EXPORT = 3, IMPORT = 4;

	private ConfigurationSetDataBase configDb;
	private Cursor									cursor;
	private ListView								listView;
	/**
	 * Set at the end of onCreate; the row click listener uses it, and that listener can only fire
	 * after onCreate has returned.
	 */
	private MaintainMeasurementLists	thisReference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "++ ON CREATE ++");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.maintain_configurations);

		getSupportActionBar().setTitle(String.format(Locale.getDefault(), "%s - %s", getResources().getString(R.string.app_name_short), getResources().getString(R.string.manage_measurement_list)));

		this.configDb = ConfigurationSetDataBase.getInstance(this);
		this.cursor = this.configDb.getMeasurementListsCursor();
		this.listView = (ListView) findViewById(R.id.listView);
		// Shows each row's "title" column. As with every CursorAdapter, the id passed to the click
		// and context menu handlers is the row's _id.
		this.listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, new String[] { "title" }, new int[] { android.R.id.text1 }));
		this.listView.setClickable(true);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON LIST ITEM SELECTED +");
				Intent intent = new Intent();
				intent.putExtra(ConfigureMeasurementList.ID, id);
				// Loads the list again by id to return its announcementConfiguration along with
				// the id.
				intent.putExtra("announcement_configuration", configDb.getMeasurementList(id).announcementConfiguration);
				thisReference.setResult(RESULT_OK, intent);
				Preferences.setID(thisReference, id);
				thisReference.finish();
			}
		});
		this.registerForContextMenu(this.listView);
		this.thisReference = this;
	}

	@Override
	protected void onResume() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON RESUME +");
		// Requeries so lists added in ConfigureMeasurementList appear on return.
		refreshConfigurationList();
		super.onResume();
	}

	private void refreshConfigurationList() {
		((CursorAdapter) this.listView.getAdapter()).getCursor().requery();
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "-- ON DESTROY --");
		// Closes the cursor shared with the adapter; the requery calls in this class rely on it
		// until this point.
		this.cursor.close();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.equals(this.listView)) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// For a row with a non-negative id, the menu shows the list title and a single delete
			// item; otherwise it falls through to the default menu.
			if (info.id >= 0) {
				menu.setHeaderTitle(this.configDb.getMeasurementList(info.id).title);
				menu.add(0, DELETE, 0, R.string.delete_maintain_measurement_list);
				return;
			}
		}
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			this.configDb.removeMeasurementList(info.id);
			refreshConfigurationList();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ADD, 0, R.string.add_maintain_measurement_list).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, EXPORT, 1, R.string.export_maintain_measurement_list).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, IMPORT, 2, R.string.import_maintain_measurement_list).setIcon(android.R.drawable.ic_menu_revert);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ADD:
			Intent intent = new Intent(this, ConfigureMeasurementList.class);
			// Passes on the announcement_configuration extra this activity was started with.
			intent.putExtra("announcement_configuration", this.getIntent().getStringExtra("announcement_configuration"));
			startActivity(intent);
			break;

		case EXPORT:
			if (HottDataViewer.INFO) Log.i(CLASS, "----> do export");
			// Export leaves the stored lists unchanged, so no refresh follows; import does
			// refresh.
			ConfigurationSetDataBase.getInstance(this).exportMeasurementLists();
			break;

		case IMPORT:
			if (HottDataViewer.INFO) Log.i(CLASS, "----> do import");
			ConfigurationSetDataBase.getInstance(this).importMeasurementLists();
			refreshConfigurationList();
			break;

		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Logs every stored list row using its own cursor, which it closes afterwards. It also
	 * reassigns configDb.
	 */
	public void listMeasurementLists() {
		this.configDb = ConfigurationSetDataBase.getInstance(this);
		Cursor cursor = this.configDb.getMeasurementListsCursor();
		while(cursor.moveToNext()) {
			Log.i(CLASS, DatabaseUtils.dumpCurrentRowToString(cursor));
		}
		cursor.close();
	}
	
	private static final String	CLASS	= "MaintainMeaLists";
}
