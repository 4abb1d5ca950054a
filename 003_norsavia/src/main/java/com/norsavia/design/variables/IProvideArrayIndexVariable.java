package com.norsavia.design.variables;

/**
 * Marks a bean that publishes an index variable other components use as an array subscript.
 */
public interface IProvideArrayIndexVariable {
}
