package cn.valmevex.mydoctor.framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The base of every model: the server's String id and its type name. A model travels in an
 * Intent as a Parcelable that carries its class and its Gson form.
 */
public class Entity implements Parcelable {

    public String id;

    public String _type;

    public String getId() {
        return id;
    }

    /** The same number for every entity of one class. */
    public int getEntityType() {
        return getClass().getName().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel source) {
            try {
                Class<?> type = Class.forName(source.readString());
                return (Entity) new Gson().fromJson(source.readString(), type);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };
}
