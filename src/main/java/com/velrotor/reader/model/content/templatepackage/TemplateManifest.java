package com.velrotor.reader.model.content.templatepackage;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the template sets listed in a customer folder's manifest, and the score of the last
 * findBestSet call.
 */
public class TemplateManifest implements Parcelable {
	private static final String TAG = TemplateManifest.class.getSimpleName();

	private String customer;
	private String folderId;
	private float score = 0;

	private ArrayList<TemplateSet> sets;

	/**
	 * Open a manifest file in local storage.
	 */
	public static synchronized TemplateManifest open(String customer, String folderId) throws IOException {
		File file = TemplatePackage.getManifestFile(customer, folderId);
		if (!file.exists()) {
			throw new FileNotFoundException("Manifest file not found: " + file.getAbsolutePath());
		}
		return new TemplateManifest(file.getAbsolutePath(), customer, folderId);
	}

	/**
	 * Construct a TemplateManifest.
	 * @param filePath The absolute path to the manifest file
	 * @param customer The customer name of this TemplateManifest
	 * @param folderId The customer folder id of this TemplateManifest
	 * @throws java.io.IOException Thrown if creation fails because of an I/O error
	 */
	public TemplateManifest(String filePath, String customer, String folderId) throws IOException {
		this.customer = customer;
		this.folderId = folderId;

		parse(filePath);
	}

	/**
	 * Parses a manifest file.
	 */
	private void parse(String filePath) throws IOException {
		long start = System.currentTimeMillis();
		sets = new ArrayList<>();
		// Keeps the trailing slash, so each manifest line is resolved relative to the manifest's
		// own folder.
		String baseDir = filePath.substring(0, filePath.lastIndexOf('/') + 1);

		try (BufferedReader streamReader = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = streamReader.readLine()) != null){
				// Lines starting with "#" are comments; every other line, blank ones included, is
				// taken as a set meta file path.
				if (!line.startsWith("#")) {
					String setFilePath = baseDir + line;

					// Load the meta file and store as a TemplateSet
					TemplateSet set = new TemplateSet(setFilePath);
					sets.add(set);
				}
			}
		}
		L.debug(TAG, "Template set count: " + sets.size());
		L.debug(TAG, "Template manifest parse time: " + (System.currentTimeMillis()-start) + " ms");
	}

	/**
	 * @return The calculated score from a call to findBestSet().
	 */
	public float getScore() {
		return score;
	}

	/**
	 * Finds the set that best matches the selected parameters.
	 */
	public TemplateSet findBestSet(HashMap<String, String> queryParameters, List<Article> articles) {
		TemplateSet bestFit = null;

		// Determine whether we're looking for a landscape or portrait set
		Configuration configuration = Application.getAppResources().getConfiguration();
		String orientation = null;
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = "landscape";
		} else {
			orientation = "portrait";
		}

		// Find a template set that matches the orientation
		score = 0;
		for (TemplateSet set : sets) {
			if (set.matches(queryParameters, orientation)) {
				float setScore = set.computeScore(articles);
				if (setScore > score) {
					score = setScore;
					bestFit = set;
				}
			}
		}
		// Falls back to ignoring orientation only when no set of the current orientation scored
		// above 0; the score from the first pass stays 0 here.
		if (bestFit == null) {
			// Find a template set that matches regardless of the orientation
			for (TemplateSet set : sets) {
				if (set.matches(queryParameters, null)) {
					float setScore = set.computeScore(articles);
					if (setScore > score) {
						score = setScore;
						bestFit = set;
					}
				}
			}
		}

		return bestFit;
	}

	/**
	 * @return The Customer's name
	 */
	public String getCustomer() {
		return this.customer;
	}

	/**
	 * @return The folder id of the Customer folder
	 */
	public String getFolderId() {
		return this.folderId;
	}

	/**
	 * @return The set count
	 */
	public int getSetCount() {
		return this.sets != null ? this.sets.size() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Customer and folder id are not written, so a manifest rebuilt from a parcel has both
		// null.
		dest.writeFloat(score);
		dest.writeList(sets);
	}

	public static final Creator<TemplateManifest> CREATOR = new Creator<TemplateManifest>() {
		public TemplateManifest createFromParcel(Parcel in) {
			return new TemplateManifest(in);
		}
		public TemplateManifest[] newArray(int size) {
			return new TemplateManifest[size];
		}
	};

	private TemplateManifest(Parcel in) {
		score = in.readFloat();
		sets = in.readArrayList(getClass().getClassLoader());
	}
}
