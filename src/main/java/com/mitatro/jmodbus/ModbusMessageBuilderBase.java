/*
 * Collects Modbus message fields by writing each value straight into one ModbusMessage given by a
 * subclass. Every with method forwards its argument to the matching setter and returns this cast
 * to GeneratorT. A chain such as withAddress(1).withIndex(2) therefore keeps the subclass type and
 * can end in that subclass's own methods. Calls take effect in order, so setting the same field
 * twice leaves the later value.
 */
package com.mitatro.jmodbus;

import java.util.Optional;

/**
 * GeneratorT must be the subclass itself: the casts in every with method are unchecked, and would
 * fail at the caller if a subclass named a different type.
 */
class ModbusMessageBuilderBase<GeneratorT extends ModbusMessageBuilderBase<GeneratorT>> {
  /**
   * Every with call changes this object in place; the builder stores the reference it was given
   * and keeps no separate copy.
   */
  private ModbusMessage instance;

  protected ModbusMessageBuilderBase(ModbusMessage instance) {
    this.instance = instance;
  }

  /**
   * Returns the same object the with calls have been changing, not a snapshot, so later with calls
   * still alter it.
   */
  protected ModbusMessage getInstance() {
    return instance;
  }

  public GeneratorT withAddress(int value) {
    instance.setAddress(value);
    return (GeneratorT) this;
  }

  public GeneratorT withAccess(ModbusUtil.AccessType value) {
    instance.setAccess(value);
    return (GeneratorT) this;
  }

  public GeneratorT withIndex(int value) {
    instance.setIndex(value);
    return (GeneratorT) this;
  }

  public GeneratorT withSubIndex(int value) {
    instance.setSubIndex(value);
    return (GeneratorT) this;
  }

  /**
   * Overloaded with the byte[] version below so callers can pass either boxed or primitive arrays.
   */
  public GeneratorT withData(Byte[] value) {
    instance.setData(value);
    return (GeneratorT) this;
  }

  public GeneratorT withData(byte[] value) {
    instance.setData(value);
    return (GeneratorT) this;
  }

  public GeneratorT withNodeId(int value) {
    instance.setNodeId(value);
    return (GeneratorT) this;
  }

  public GeneratorT withNodeId(Byte value) {
    instance.setNodeId(value);
    return (GeneratorT) this;
  }

  public GeneratorT withStartingAddress(int value) {
    instance.setStartingAddress(value);
    return (GeneratorT) this;
  }

  public GeneratorT withFunctionCode(Byte value) {
    instance.setFunctionCode(value);
    return (GeneratorT) this;
  }

  public GeneratorT withMeiType(Byte value) {
    instance.setMeiType(value);
    return (GeneratorT) this;
  }

  public GeneratorT withNumberOfDataAvailable(int value) {
    instance.setNumberOfDataAvailable(value);
    return (GeneratorT) this;
  }

  public GeneratorT withCounterByte(Optional<Byte> value) {
    instance.setCounterByte(value);
    return (GeneratorT) this;
  }

  public GeneratorT withNetworkId(Optional<Byte> value) {
    instance.setNetworkId(value);
    return (GeneratorT) this;
  }

  public GeneratorT withEncodedData(Optional<Byte> value) {
    instance.setEncodedData(value);
    return (GeneratorT) this;
  }

  public GeneratorT withProtocolOptions(byte value) {
    instance.setProtocolOptions(value);
    return (GeneratorT) this;
  }

  public GeneratorT withTransportType(ModbusMessage.TransportType value) {
    instance.setTransportType(value);
    return (GeneratorT) this;
  }

  public GeneratorT withTransactionIdentifier(int value) {
    instance.setTransactionIdentifier(value);
    return (GeneratorT) this;
  }

  public GeneratorT withProtocolIdentifier(int value) {
    instance.setProtocolIdentifier(value);
    return (GeneratorT) this;
  }

  public GeneratorT withTcpIpLength(int value) {
    instance.setTcpIpLength(value);
    return (GeneratorT) this;
  }

  public GeneratorT withUintIdentifier(byte value) {
    instance.setUintIdentifier(value);
    return (GeneratorT) this;
  }
}
