// Stand-in for com.google.android.gms.auth.api.credentials.Credential (Google Play services auth, not served on
// Maven Central): a saved sign-in, an id and an optional password, handed in an Intent extra.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public final class Credential implements Parcelable {

    private final String id;
    private final String password;

    private Credential(final String id, final String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This stub parcels only the id and the password; the Play services Credential also
        // carries fields such as the name and account type.
        dest.writeString(id);
        dest.writeString(password);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(final Parcel source) {
            return new Credential(source.readString(), source.readString());
        }

        @Override
        public Credential[] newArray(final int size) {
            return new Credential[size];
        }
    };

    public static final class Builder {

        private final String id;
        private String password;

        public Builder(final String id) {
            this.id = id;
        }

        public Builder setPassword(final String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, password);
        }
    }
}
