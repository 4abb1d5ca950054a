# An example script for PythonCall (and PythonInterface's main, which calls its first function).
import griffin


@griffin.function("Calculator: first (operation) second, operation 1 +, 2 -, 3 *, 4 /",
                  parameters=[("first", griffin.DOUBLE, "First number"),
                              ("operation", griffin.LONG, "1 add, 2 subtract, 3 multiply, 4 divide"),
                              ("second", griffin.DOUBLE, "Second number")],
                  returns=[("result", griffin.DOUBLE, "The result")])
def calculate(first, operation, second):
    if operation == 1:
        return first + second
    if operation == 2:
        return first - second
    if operation == 3:
        return first * second
    if operation == 4:
        return first / second
    raise ValueError("Unknown operation %d" % operation)


@griffin.function("Statistics of a list of numbers",
                  parameters=[("values", griffin.DOUBLE_ARRAY, "The numbers")],
                  returns=[("mean", griffin.DOUBLE, "Their mean"), ("count", griffin.LONG, "How many")])
def statistics(values):
    return {"mean": sum(values) / len(values) if values else float("nan"), "count": len(values)}


if __name__ == "__main__":
    griffin.run()
