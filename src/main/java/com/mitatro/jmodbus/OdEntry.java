package com.mitatro.jmodbus;

import java.util.Optional;

/**
 * Represents an entry from the object dictionary.
 *
 */
public class OdEntry {

  /**
   * Constructor.
   */
  public OdEntry() {
  }

  /**
   * Sets only the address and length; the entry starts with neither a numeric nor a string value.
   */
  public OdEntry(int index, int subindex, int size) {
    this.index = index;
    this.subIndex = subindex;
    this.size = size;
  }

  private int index;
  private int subIndex;
  private int size;
  private Optional<Long> lValue = Optional.empty();
  private Optional<String> sValue = Optional.empty();

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("OdObject[");
    sb.append(String.format("Index: 0x%04X, ", index));
    sb.append(String.format("Subindex: 0x%02X, ", subIndex));
    sb.append("length: " + size);
    if (lValue.isPresent()) {
      sb.append(", value: " + lValue.get() + "]");
    } else if (sValue.isPresent()) {
      sb.append(", string: " + sValue.get() + "]");
    } else {
      sb.append(", no value]");
    }
    return sb.toString();
  }

  /**
   * Getter.
   *
   * @return a int
   */
  public int getIndex() {
    return this.index;
  }

  /**
   * Setter.
   *
   * @param index a int
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * @return a int
   */
  public int getSubIndex() {
    return this.subIndex;
  }

  public void setSubIndex(int subIndex) {
    this.subIndex = subIndex;
  }

  /**
   * Getter.
   *
   * @return a int
   */
  public int getSize() {
    return this.size;
  }

  /**
   * Setter.
   *
   * @param size a int
   */
  public void setSize(int size) {
    this.size = size;
  }


  /**
   * Setter.
   *
   * @param value a long
   */
  public void setValue(long value) {
    // Wraps the primitive so getlValue reports it as present; it does not clear sValue.
    this.lValue = Optional.of(value);
  }

  /**
   * Getter.
   *
   * @return an Optional value
   */
  public Optional<Long> getlValue() {
    return this.lValue;
  }

  /**
   * Setter.
   *
   * @param optional a {@link java.util.Optional} object
   */
  public void setLValue(Optional<Long> optional) {
    this.lValue = optional;
  }

  /**
   * Getter.
   *
   * @return  an Optional value of the string value
   */
  public Optional<String> getSValue() {
    return this.sValue;
  }

  /**
   * Setter
   *
   * @param sValue string of the value
   */
  public void setSValue(Optional<String> sValue) {
    this.sValue = sValue;
  }

}
