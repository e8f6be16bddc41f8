package app.parcel;

// Marks a class that a ParcelStream can write and read through its generated Parcelizer
public interface Parcelized {
}
