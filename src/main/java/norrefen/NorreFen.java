/*
 * Reads and writes tagged fields in an Android Parcel, each field framed by an int length and an
 * int tag before its payload. Writers call beginField before each field and closeFrame after the
 * last; readers call seekTag, then read values in the order they were written.
 */
package norrefen;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import collection.ParcelKeyMap;

public class NorreFen extends NorreFenBase {
  public final int endPos;
  public final Parcel parcel;
  public final String indent;
  /**
   * Maps each tag to the offset of its frame's length slot.
   */
  public final SparseIntArray offsets = new SparseIntArray();
  /**
   * Tag of the frame whose length is still unpatched; -1 means none.
   */
  public int openTag = -1;
  public int cursor;
  public int readTag = -1;
  public final int startPos;

  @Override
  public void closeFrame() {
    // Patches the open frame's length slot with the byte count from the frame start to now, header
    // included, then restores the position; a frame begun at 100 holding one int ends at 112, so
    // 12 is written at 100.
    if (this.openTag >= 0) {
      int offset = this.offsets.get(this.openTag);
      int cur = this.parcel.dataPosition();
      this.parcel.setDataPosition(offset);
      this.parcel.writeInt(cur - offset);
      this.parcel.setDataPosition(cur);
    }
  }

  @Override
  public NorreFenBase createNested() {
    // The nested reader shares the parcel and the three maps, and ends at the next frame start, or
    // at this reader's end if nothing has been sought yet.
    return new NorreFen(
        this.parcel,
        this.parcel.dataPosition(),
        this.cursor == this.startPos ? this.endPos : this.cursor,
        this.indent + "  ",
        this.mapA,
        this.mapB,
        this.mapC);
  }

  @Override
  public boolean readBoolean() {
    return this.parcel.readInt() != 0;
  }

  @Override
  public byte[] readByteArray() {
    // Mirrors writeByteArray: -1 marks null, otherwise an explicit length precedes Parcel's own
    // byte-array encoding.
    int len = this.parcel.readInt();
    if (len < 0) {
      return null;
    } else {
      byte[] out = new byte[len];
      this.parcel.readByteArray(out);
      return out;
    }
  }

  @Override
  public CharSequence readCharSequence() {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
  }

  @Override
  public boolean seekTag(int want) {
    // Each step reads the length and tag at cursor, advances cursor past that frame and leaves the
    // parcel at its payload. The walk stops early once readTag's decimal string sorts after
    // want's, so seeking 2 while at tag 3 returns false.
    while (this.cursor < this.endPos) {
      if (this.readTag == want) {
        return true;
      } else if (String.valueOf(this.readTag).compareTo(String.valueOf(want)) > 0) {
        return false;
      }
      this.parcel.setDataPosition(this.cursor);
      int len = this.parcel.readInt();
      this.readTag = this.parcel.readInt();
      this.cursor += len;
    }
    return this.readTag == want;
  }

  @Override
  public int readInt() {
    return this.parcel.readInt();
  }

  @Override
  public Parcelable readParcelable() {
    return this.parcel.readParcelable(this.getClass().getClassLoader());
  }

  @Override
  public String readString() {
    return this.parcel.readString();
  }

  @Override
  public void beginField(int tag) {
    // Closing the previous frame here means only the last field needs an explicit closeFrame.
    this.closeFrame();
    this.openTag = tag;
    this.offsets.put(tag, this.parcel.dataPosition());
    // Length placeholder, later patched by closeFrame.
    this.writeInt(0);
    this.writeInt(tag);
  }

  @Override
  public void writeBoolean(boolean value) {
    this.parcel.writeInt(value ? 1 : 0);
  }

  @Override
  public void writeByteArray(byte[] value) {
    if (value != null) {
      this.parcel.writeInt(value.length);
      this.parcel.writeByteArray(value);
    } else {
      this.parcel.writeInt(-1);
    }
  }

  @Override
  public void writeCharSequence(CharSequence value) {
    TextUtils.writeToParcel(value, this.parcel, 0);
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

  public NorreFen(Parcel parcel, int startPos, int endPos, String indent, ParcelKeyMap mapA, ParcelKeyMap mapB, ParcelKeyMap mapC) {
    super(mapA, mapB, mapC);
    this.parcel = parcel;
    this.startPos = startPos;
    this.endPos = endPos;
    this.cursor = startPos;
    this.indent = indent;
  }

  public NorreFen(Parcel parcel) {
    // A top-level reader spans from the current position to the end of the data.
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ParcelKeyMap(), new ParcelKeyMap(), new ParcelKeyMap());
  }
}
