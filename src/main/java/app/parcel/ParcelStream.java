/*
 * Declares a field-tagged stream over which values are written and read. A writer opens each field
 * with beginField and then writes that field's values. A reader jumps to a field with skipToField
 * and then reads its values in the same order they were written.
 */
package app.parcel;

import android.os.Parcelable;

public abstract class ParcelStream {
    public abstract void beginField(int field);

    public abstract boolean skipToField(int field);

    public abstract byte[] readByteArray();

    public abstract int readInt();

    public abstract <T extends Parcelable> T readParcelable();

    public abstract String readString();

    public abstract void writeByteArray(byte[] value);

    public abstract void writeInt(int value);

    public abstract void writeParcelable(Parcelable value);

    public abstract void writeString(String value);

    /**
     * Builds the name "<package>.<SimpleName>Parcelizer" (for a.b.Foo, that gives
     * a.b.FooParcelizer) and loads it without initializing it, using clazz's class loader. It
     * throws ClassNotFoundException if no such class exists.
     */
    public static Class loadParcelizer(Class<? extends Parcelized> clazz) throws ClassNotFoundException {
        return Class.forName(String.format("%s.%sParcelizer", clazz.getPackage().getName(), clazz.getSimpleName()), false, clazz.getClassLoader());
    }
}
