/*
 * Implemented by generated calculator classes; maps argument values to one double.
 */
package com.norsavia.components.calculator;

public interface ICalculate
{
     public double calculate(double[]args);
}
