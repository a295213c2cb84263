/*
 * Abstract contract for model types that read themselves from and write themselves to Android
 * JsonReader and JsonWriter streams. T is the concrete subclass, so single-object reads return
 * that type, and each subclass supplies all six methods.
 */
package com.ralrodex.common;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class JsonBase<T extends JsonBase> {
    /**
     * Shared by every subclass; readers and writers of the concrete types decide how it is filled.
     */
    public Date serviceUpdated;
    public abstract T objectFromReader(JsonReader reader, String jsonKey) throws IOException;

    public abstract ArrayList<? extends JsonBase> objectsFromReader(JsonReader reader, String jsonKey) throws IOException;

    public abstract T readObject(JsonReader reader, String jsonKey) throws IOException;

    public abstract void writeObject(JsonWriter writer, T t) throws IOException;

    public abstract void writerFromJson(JsonWriter writer, T t) throws IOException;

    public abstract void writerFromJson(JsonWriter writer, List<T> t) throws IOException;


}
