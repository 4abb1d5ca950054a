"""The Python side of PythonCall: declare functions with @griffin.function and end the
script with griffin.run().

    import griffin

    @griffin.function("Adds two numbers",
                      parameters=[("a", griffin.DOUBLE, "first"), ("b", griffin.DOUBLE, "second")],
                      returns=[("sum", griffin.DOUBLE, "a + b")])
    def add(a, b=1.0):
        return a + b

    if __name__ == "__main__":
        griffin.run()

Parameters and returns are (name, type, description) tuples; the type is the name of one of
the value types below. A parameter with a Python default may be left out by the caller. A
function returns a dict {return name: value}, or with one return value that value, or with more
a tuple of them in order. An exception is answered as the call's error (its traceback goes to
the error output).

run() answers messages on the standard input: each a JSON object on its own line between the
lines __START__ and __END__, answered the same way on the standard output:
{"command": "LIST_FUNCTIONS"} -> {"functions": [{"name", "description", "parameters": [{"name",
"type", "description", "default"}], "returns": [{"name", "type", "description"}]}]};
{"command": "CALL_FUNCTION", "name": ..., "parameters": {name: value}} -> {"error": "" or a
message, "results": {name: value}}; {"command": "EXIT"} ends it. Other output (print) is logged.
"""
import inspect
import json
import sys
import traceback

_TYPES = ["BOOLEAN", "BOOLEAN_ARRAY", "LONG", "LONG_ARRAY", "DOUBLE", "DOUBLE_ARRAY", "STRING",
          "STRING_ARRAY", "SAVE_FILE_PATH", "SAVE_FOLDER_PATH", "OPEN_FILE_PATH", "OPEN_FOLDER_PATH",
          "DOUBLE_MATRIX", "LIST_OF_DOUBLE", "LIST_OF_DOUBLE_ARRAY", "LIST_OF_STRING",
          "MULTI_DIMENSIONAL_DATA"]
for _type in _TYPES:
    globals()[_type] = _type

START = "__START__"
END = "__END__"

_functions = {}


def _info(entry):
    return {"name": entry[0], "type": entry[1], "description": entry[2] if len(entry) > 2 else ""}


def function(description="", parameters=(), returns=()):
    """Declares the decorated function callable by PythonCall."""
    def register(func):
        signature = inspect.signature(func)
        params = []
        for entry in parameters:
            info = _info(entry)
            param = signature.parameters.get(entry[0])
            if param is not None and param.default is not inspect.Parameter.empty:
                info["default"] = param.default
            params.append(info)
        _functions[func.__name__] = (func, {"name": func.__name__, "description": description,
                                            "parameters": params, "returns": [_info(r) for r in returns]})
        return func
    return register


def _call(name, parameters):
    if name not in _functions:
        return {"error": "No function %s" % name, "results": {}}
    func, info = _functions[name]
    try:
        value = func(**parameters)
    except Exception as ex:
        traceback.print_exc()
        return {"error": "%s: %s" % (type(ex).__name__, ex), "results": {}}
    names = [r["name"] for r in info["returns"]]
    if isinstance(value, dict):
        results = value
    elif len(names) == 1:
        results = {names[0]: value}
    elif isinstance(value, tuple):
        results = dict(zip(names, value))
    else:
        results = {}
    return {"error": "", "results": results}


def _plain(value):
    # numpy arrays and numbers
    if hasattr(value, "tolist"):
        return value.tolist()
    raise TypeError("%s cannot be sent" % type(value).__name__)


def _read(stream):
    lines = None
    while True:
        line = stream.readline()
        if not line:
            return None
        line = line.strip()
        if line == START:
            lines = []
        elif line == END and lines is not None:
            return json.loads("".join(lines))
        elif lines is not None:
            lines.append(line)


def _write(stream, answer):
    try:
        text = json.dumps(answer, default=_plain)
    except (TypeError, ValueError) as ex:
        text = json.dumps({"error": "The results cannot be sent: %s" % ex, "results": {}})
    stream.write("\n%s\n%s\n%s\n" % (START, text, END))
    stream.flush()


def run():
    """Answers messages until EXIT or the end of the standard input."""
    while True:
        message = _read(sys.stdin)
        if message is None or message.get("command") == "EXIT":
            return
        command = message.get("command")
        if command == "LIST_FUNCTIONS":
            answer = {"functions": [info for _, info in _functions.values()]}
        elif command == "CALL_FUNCTION":
            answer = _call(message.get("name"), message.get("parameters") or {})
        else:
            answer = {"error": "Unknown command %s" % command, "results": {}}
        _write(sys.stdout, answer)
