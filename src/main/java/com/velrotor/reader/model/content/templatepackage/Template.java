package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class for a single template.
 */
public class Template implements Parcelable {

    /**
     * Template entry from a set's meta file; both fields are non-empty when built by TemplateSet.
     */
    private String name;
    private String relativePath;

    public Template(String name, String relativePath) {
        this.name = name;
        this.relativePath = relativePath;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; both must change together.
     */
    private Template(Parcel in) {
        name = in.readString();
        relativePath = in.readString();
    }

    /**
     * Get the name of this template.
     * @return Template name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the relative path to the template file.
     * @return Relative path.
     */
    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(relativePath);
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

}
