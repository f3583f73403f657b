package com.syvetra.aether;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Objeto que crea la información necesaria para actualizar un schedule
 */
public class AetherScheduleData implements Parcelable {

    /**
     * Builds instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<AetherScheduleData> CREATOR = new Creator() {
        public AetherScheduleData create(Parcel in) {
            return new AetherScheduleData(in);
        }

        public AetherScheduleData[] createArray(int size) {
            return new AetherScheduleData[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return create(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return createArray(i);
        }
    };

    // Id de la tarea
    public String name;
    // Última vez que se envio el mensaje relacionado con la tarea (segundos)
    public long lastSent;
    // Intervalo de tiempo de repetición del la programación (minutos)
    public long interval;



    public AetherScheduleData(Parcel in) {
        readFromParcel(in);
    }

    public AetherScheduleData() {

    }

    /**
     * The parameters are interval first, then last sent. Swapping them at a call site still
     * compiles.
     */
    public AetherScheduleData(String name,
                              long interval,
                              long lastSent) {
        this.name = name;
        this.interval = interval;
        this.lastSent = lastSent;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the same order writeToParcel writes: name, interval, lastSent.
     * Changing one without the other shifts every field.
     */
    private void readFromParcel(Parcel in) {

        name = in.readString();
        interval = in.readLong();
        lastSent = in.readLong();


    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(interval);
        dest.writeLong(lastSent);
    }



}
