package com.talvirex.dev1.clientserenity;

import android.app.ListActivity;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the log file a line a row, and appends the lines that Utils.addLog writes.
 */
public class LogsActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(getFilesDir(), Utils.logFilename)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		catch (IOException e) {
			Utils.addLog(e, getApplicationContext());
		}
		setListAdapter(new ListViewAdapter(this, R.layout.logs_row, lines));
	}

	/**
	 * Appends text as one line to the file. A failure is only printed: logging it through
	 * Utils.addLog would come back here.
	 */
	static void write(File file, String text) {
		if (file == null) {
			return;
		}
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(text + "\n");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
