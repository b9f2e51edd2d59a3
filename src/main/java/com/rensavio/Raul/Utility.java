package com.rensavio.Raul;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File helpers used by CheckVoiceData.
 */
public class Utility {

	/** True if the file or folder exists. */
	public static boolean pathExists(String path) {
		return new File(path).exists();
	}

	/** The file's lines; throws IOException when it can't be read. */
	public static ArrayList<String> readLines(String path) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(path));
		try {
			String line;
			while((line = in.readLine()) != null)
				lines.add(line);
		} finally {
			in.close();
		}
		return lines;
	}
}
