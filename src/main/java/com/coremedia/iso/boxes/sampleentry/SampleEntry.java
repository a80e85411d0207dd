/*
 * Declares a sample entry that is both a box and a container of child boxes. It adds a data
 * reference index, an offset and a way to replace the children. The other methods restate
 * inherited box and container operations for parsing, writing and navigating.
 */
package com.coremedia.iso.boxes.sampleentry;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public interface SampleEntry extends Box, Container {
    /**
     * The interface pairs this getter with the setter below and declares no range check on the
     * value.
     */
    int getDataReferenceIndex();

    void setDataReferenceIndex(int dataReferenceIndex);

    @Override
    void setParent(Container parent);

    @Override
    String getType();

    long getOffset();

    @Override
    long getSize();

    @Override
    List<Box> getBoxes();

    @Override
    ByteBuffer getByteBuffer(long startPosition, long size) throws IOException;

    @Override
    <T extends Box> List<T> getBoxes(Class<T> baseClass);

    @Override
    <T extends Box> List<T> getBoxes(Class<T> baseClass,
                                                boolean recursive);

    /**
     * The header buffer and content size arrive separately from the data source, and the box
     * parser is passed in for child content.
     */
    @Override
    void parse(DataSource dataSource,
                              ByteBuffer header, long contentSize, BoxParser boxParser)
            throws IOException;

    @Override
    void getBox(WritableByteChannel os) throws IOException;

    @Override
    Container getParent();

    @Override
    void writeContainer(WritableByteChannel wbc)
            throws IOException;

    /**
     * Sets the children that getBoxes returns; whether the list is copied depends on the
     * implementing class.
     */
    void setBoxes(List<Box> boxes);
}
