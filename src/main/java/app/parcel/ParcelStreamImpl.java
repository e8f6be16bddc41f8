/*
 * Implements the field-tagged stream on an Android Parcel. Each field is laid out as an int size,
 * an int field id, and then its payload. The size counts from the field's own start, header
 * included. beginField back-fills the size of the previous field once the next field begins.
 * skipToField hops from field to field by these sizes, and sub-streams restrict reading to one
 * field's bytes.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public final class ParcelStreamImpl extends ParcelStream {
    public final int end;
    public final Parcel parcel;
    public final String prefix;
    public final int start;
    /**
     * Maps a field id to the parcel offset of its size slot; the size is back-filled there later.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * -1 means no field is open yet, so the first beginField has nothing to close.
     */
    public int currentField = -1;
    public int position;

    public ParcelStreamImpl(Parcel parcel) {
        // Covers the parcel from its current position to the end of its data.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
    }

    public ParcelStreamImpl(Parcel parcel, int start, int end, String prefix) {
        super();
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public void beginField(int field) {
        // close the previous field by writing its length at its start offset
        if(this.currentField >= 0) {
            int fieldStart = this.offsets.get(this.currentField);
            int fieldEnd = this.parcel.dataPosition();
            this.parcel.setDataPosition(fieldStart);
            // For a field that starts at 100 with 12 payload bytes, fieldEnd is 120 and 20 is
            // written at offset 100.
            this.parcel.writeInt(fieldEnd - fieldStart);
            this.parcel.setDataPosition(fieldEnd);
        }

        this.currentField = field;
        this.offsets.put(field, this.parcel.dataPosition());
        // The 0 is a placeholder for the size, and the field id follows right after it.
        this.writeInt(0);
        this.writeInt(field);
    }

    @Override
    public byte[] readByteArray() {
        Parcel parcel = this.parcel;
        int length = parcel.readInt();
        byte[] value = null;
        // A length of -1, as written by writeByteArray for null, gives back null.
        if(length >= 0) {
            value = new byte[length];
            parcel.readByteArray(value);
        }

        return value;
    }

    @Override
    public boolean skipToField(int field) {
        int fieldStart = -1;
        // The search only moves forward from position, so fields have to be requested in the order
        // they were written.
        while(this.position < this.end) {
            this.parcel.setDataPosition(this.position);
            int fieldSize = this.parcel.readInt();
            int fieldId = this.parcel.readInt();
            // position now points past this field, so the next call continues after it. The last
            // field written keeps its 0 size placeholder and runs to the end.
            this.position += fieldSize > 0 ? fieldSize : this.end - this.position;
            if(fieldId == field) {
                // The parcel now sits just past the 8-byte header, at the start of the field's
                // payload.
                fieldStart = this.parcel.dataPosition();
                break;
            }
        }

        if(fieldStart == -1) {
            return false;
        }

        this.parcel.setDataPosition(fieldStart);
        return true;
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable(ParcelStreamImpl.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    @Override
    public void writeByteArray(byte[] value) {
        Parcel parcel = this.parcel;
        if(value != null) {
            parcel.writeInt(value.length);
            parcel.writeByteArray(value);
            return;
        }

        // -1 marks null so that readByteArray can tell null apart from an empty array.
        parcel.writeInt(-1);
    }

    @Override
    public void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable value) {
        this.parcel.writeParcelable(value, 0);
    }

    @Override
    public void writeString(String value) {
        this.parcel.writeString(value);
    }

    /**
     * Creates a stream over the same parcel, starting at the current position.
     */
    public final ParcelStreamImpl createSubStream() {
        // Right after skipToField, position is the end of the field just found, so the sub-stream
        // stops there. For a 20-byte field at 100, it spans from 108 to 120. If nothing has been
        // skipped yet, the sub-stream keeps this stream's end.
        return new ParcelStreamImpl(this.parcel, this.parcel.dataPosition(),
                this.position == this.start ? this.end : this.position, this.prefix + "  ");
    }
}
