package com.mitatro.jmodbus;

/**
 * Builder for {@link OdEntry}
 *
 */
public class OdEntryBuilder extends OdEntryBuilderBase<OdEntryBuilder> {
  /**
   * Static entry point, so chains read as odEntry().withIndex(...).
   */
  public static OdEntryBuilder odEntry() {
    return new OdEntryBuilder();
  }

  /**
   * Constructor.
   */
  public OdEntryBuilder() {
    super(new OdEntry());
  }

  /**
   * Build Method.
   *
   * @return an ODEntry Object
   */
  public OdEntry build() {
    // Returns the builder's own instance, not a copy.
    return getInstance();
  }
}
