/*
 * Turns a calculator expression string into Java source, compiles it at runtime into an ICalculate
 * and evaluates it on an array of values. The constructor parses at once. Known math function
 * names gain a "Math." prefix, and each dotted token becomes arguments[i], numbered in order of
 * appearance and recorded in arguments. Tokens it cannot classify are collected. compile must
 * succeed before calculate, and callers pass values in the same order as getArguments.
 */
package com.norsavia.components.calculator;

import com.norsavia.design.Design;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.dyncompiler.DynamicCompiler;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CompiledCalculator
{
     /**
      * Tokenizers are built with returnDelims true, so operators and whitespace come back as
      * tokens and are copied into the generated code unchanged.
      */
     public static String DELIMITERS="=+-/*(,);&^|?:<>!% \t\n\r";

     /**
      * Matched case-sensitively and emitted as "Math." plus the name, so each entry must be a
      * static method name of java.lang.Math.
      */
     static String[]VALID_FUNCTION_NAMES = {"abs","acos","asin","atan","atan2","ceil","cos","exp",
                                             "exp","floor","IEEEremainder","log","log10","max","min",
                                             "pow","random","rint","round","sin","sqrt","tan",
                                             "toDegrees","toRadians","cbrt"};
     /**
      * Copied verbatim so that casts such as (int) stay valid in the generated code.
      */
     static String[] JAVA_KEYWORDS = {"long","byte","int","double"};


     public CompiledCalculator (Design design, String calcName, String expression)
       throws Exception
     {
       this.design = design;
       this.calcName=calcName;
       this.expression = expression;
       parseCalcCode();
     }

     /**
      * The generated source declares a class with this name, so calcName must yield a legal Java
      * identifier.
      */
     String getClassName()
     {
       return "GriffinCustomCalc_"+calcName;
     }

     String getSourceCode() throws Exception
     {
       return getSourceCode(getClassName(), calcCode);
     }

     ;
     /**
      * Refuses to compile when parsing left any unrecognized token. newInstance relies on the
      * public no-argument constructor that getSourceCode emits.
      */
     public void compile()
       throws Exception
     {
       if(!unknownKeywords.isEmpty())
         throw new InvalidArgumentException("Invalid expression: "+expression);
       String className=getClassName();
       String completeCode = getSourceCode();
       Class<?> compiledClass=DynamicCompiler.compile(className,completeCode);
       compiledInstance = (ICalculate)compiledClass.newInstance();
     }

     public String getExpression()
     {
       return expression;
     }

     /**
      * Variable names, indexed the same as arguments[i] in the generated code. Each occurrence
      * gets its own slot: "x.a + x.a" yields ["x.a","x.a"] and "arguments[0] + arguments[1]".
      */
     String[]arguments = new String[0];
     public String[]getArguments()
     {
       return arguments;
     }

     ;
     /**
      * The values must line up with getArguments(); compiledInstance stays null until compile has
      * run.
      */
     public double calculate(double[]argumetns)
     {
       return compiledInstance.calculate(argumetns);
     }

     ;
     ArrayList<String>unknownKeywords = new ArrayList<>();
     /**
      * Returns the tokens that were not recognized while parsing the expression.
      */
     public String[]getUnknownKeywords()
     {
       return unknownKeywords.toArray(new String[unknownKeywords.size()]);
     }

     ICalculate compiledInstance = null;
     String calcCode="";
     Design design;
     String calcName;
     String expression = null;
     /**
      * Builds calcCode token by token. For example, "sqrt(m.x) + 2", with m.x a dotted non-number,
      * becomes "Math.sqrt(arguments[0]) + 2" with arguments ["m.x"].
      */
     private void parseCalcCode()
       throws InvalidArgumentException
     {
       ArrayList<String>args = new ArrayList<>();
       StringBuilder buffer = new StringBuilder();
       StringTokenizer tokenizer = new StringTokenizer(expression,DELIMITERS,true);
       int argIndex=0;

       String token;
       boolean lastTokenIsVariable=false;
       while(tokenizer.hasMoreTokens())
       {
         token=tokenizer.nextToken();
         //not variables and functions
         if(token.length()==1)
         {
           // Whitespace is kept but leaves lastTokenIsVariable as it was, so "a.b c.d" is still
           // caught as two adjacent variables.
           if(Character.isWhitespace(token.charAt(0)))
             buffer.append(token);
           else if(isDelimiter(token))
           {
             buffer.append(token);
             lastTokenIsVariable = false;
           }
           else if(Design.isANumber(token))
           {
             buffer.append(token);
             lastTokenIsVariable = false;
           }
           else
           {
             unknownKeywords.add(token.trim());
             buffer.append(token);
             lastTokenIsVariable = false;
           }
         }
         else if(isMathFunction(token))
         {
           buffer.append("Math.").append(token);
           lastTokenIsVariable = false;
         }
         else if(Design.isANumber(token))
         {
           buffer.append(token);
           lastTokenIsVariable = false;
         }
         else if (isJavaKeyword(token))
         {
           buffer.append(token);
           lastTokenIsVariable = false;
         }
         else if(isDesignVariable(token))
         {
           // Two variables separated only by whitespace have no operator between them, so the
           // expression is rejected here rather than by the compiler.
           if(lastTokenIsVariable)
             throw new InvalidArgumentException("Invalid expression: "+expression);
           args.add(token.trim());
           buffer.append("arguments[").append(argIndex).append("]");
           ++argIndex;
           lastTokenIsVariable = true;
         }
         else
         {
           // An undotted word that is no number, function or keyword, such as "foo", is kept in
           // the output but recorded so that compile rejects it.
           unknownKeywords.add(token.trim());
           buffer.append(token);
           lastTokenIsVariable = false;
         }
       }
       calcCode = buffer.toString();
       arguments = args.toArray(new String[args.size()]);
     }

     /**
      * Checks whether the expression uses integer division, e.g. (4/5) returns zero.
      */

     public static boolean isIntegerDivisionExpression(String expr)
     {
       StringTokenizer tokenizer = new StringTokenizer(expr,DELIMITERS,true);
       String token;
       boolean hasDivision=false;
       while(tokenizer.hasMoreTokens())
       {
         token=tokenizer.nextToken();
         if(Design.isANumber(token))
         {
           if(token.indexOf(".")>0)
             return false;
         }
         else if(isDesignVariable(token))
           return false;
         else if(token.equals("/"))
         {
           hasDivision = true;
           return true;
         }
       }//while(tokenizer.hasMoreTokens())
       return hasDivision;
     }

     /**
      * A dot anywhere but the first character marks a variable, so "a.b" counts and ".5" does not.
      */
     private static boolean isDesignVariable(String token)
     {
       if(token.trim().equals(""))
         return false;
       else
         return (token.indexOf('.') > 0) ? true : false;
     }

     /**
      * This method is created to provide a source code that can be compiled
      * This also serves as the documentation of the class
      * @param className String
      * @param expression String
      * @throws Exception
      * @return String
      */
      String getSourceCode(String className, String expression)
       throws Exception
     {
       StringBuilder buffer=new StringBuilder();
       buffer.append("import com.norsavia.components.calculator.*;\n");
       buffer.append("public class ").append(className).append(" implements ICalculate\n");
       buffer.append("{\n");
       buffer.append("     public ").append(className).append("(){};\n");
       buffer.append("     public double calculate(double[] arguments)\n");
       buffer.append("     {\n");
       buffer.append("          return ").append(expression).append(";\n");
       buffer.append("     }\n");
       buffer.append("}\n");
       return buffer.toString();
     }

     private static boolean isDelimiter(String token)
     {
       // Tested with single-character tokens only, so indexOf amounts to a membership test on
       // DELIMITERS.
       return DELIMITERS.indexOf(token)>=0;
     }

     private static boolean isMathFunction(String name)
     {
       for (String funcName : VALID_FUNCTION_NAMES) {
         if (funcName.equals(name))
           return true;
       }
       return false;
     }

     private static boolean isJavaKeyword(String word)
     {
       for (String keyWord:JAVA_KEYWORDS)
       {
         if (keyWord.equals(word))
           return true;
       }
       return false;
     }
}
