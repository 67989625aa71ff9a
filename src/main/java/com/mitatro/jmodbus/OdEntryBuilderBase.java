/*
 * Fills an OdEntry given by a subclass through chained with calls, each forwarding to one setter
 * and returning this as GeneratorT so chains keep the subclass type.
 */
package com.mitatro.jmodbus;

import java.util.Optional;

/**
 * Builder Base for {@link OdEntry}
 *
 */
class OdEntryBuilderBase<GeneratorT extends OdEntryBuilderBase<GeneratorT>> {
  private OdEntry instance;

  protected OdEntryBuilderBase(OdEntry instance) {
    this.instance = instance;
  }

  protected OdEntry getInstance() {
    return this.instance;
  }

  public GeneratorT withIndex(int value) {
    instance.setIndex(value);
    return (GeneratorT) this;
  }

  public GeneratorT withSubIndex(int value) {
    instance.setSubIndex(value);
    return (GeneratorT) this;
  }

  public GeneratorT withSize(int value) {
    instance.setSize(value);
    return (GeneratorT) this;
  }

  /**
   * Passing Optional.empty() clears a value set earlier, since the setter replaces the field
   * outright.
   */
  public GeneratorT withLValue(Optional<Long> value) {
    instance.setLValue(value);
    return (GeneratorT) this;
  }

  public GeneratorT withSValue(Optional<String> value) {
    instance.setSValue(value);
    return (GeneratorT) this;
  }


}
