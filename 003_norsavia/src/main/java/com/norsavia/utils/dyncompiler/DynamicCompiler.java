/*
 * Compiles Java source strings in memory with the system compiler and loads the resulting classes
 * without touching the file system. Static compile and precompile go through one lazily created
 * shared instance. Compiled class bytes land in a shared map, and an in-memory class loader
 * defines each class from that map and then drops its bytes. Recompiling a name that is already
 * loaded puts a fresh loader in front, chained to the older ones so the classes they defined still
 * resolve. precompile records the exact source of each batch-compiled class, so a later compile of
 * identical text loads that class instead of compiling again.
 */
package com.norsavia.utils.dyncompiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class DynamicCompiler {

    private final JavaCompiler compiler;
    /**
     * Replaced rather than changed when a loaded name is recompiled; only loadCompiledClass swaps
     * it, under the instance lock.
     */
    private InMemoryClassLoader classLoader;
    /**
     * Class bytes keyed by binary name. The file managers write them when javac closes an output,
     * and the loader removes them once defined, so an entry means compiled but not yet loaded.
     */
    private final Map<String, byte[]> compiledClasses;
    
    

    /**
     * Package-visible and created lazily by getDynamicCompiler; reset swaps in a fresh instance,
     * after which compile no longer uses the old instance's classes, recorded sources or loaders.
     */
    static DynamicCompiler singleton;

    /**
     * The parent becomes the context class loader of whichever thread first triggers creation.
     */
    private DynamicCompiler() {
        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Creates a compiler bound to the given parent class loader.
     *
     * @param parentClassLoader the parent loader for the class loader created by
     *                          this compiler; if null, the context class loader
     *                          of the current thread is used.
     */
    public DynamicCompiler(final ClassLoader parentClassLoader) {
        this.compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null on a runtime without the compiler tools, so creation
        // fails here rather than on the first compile.
        if (this.compiler == null) {
            throw new IllegalStateException(
                    "No Java compiler available. Ensure you're running with a JDK (not JRE).");
        }
        this.compiledClasses = new ConcurrentHashMap<>();
        final ClassLoader parent = parentClassLoader != null ? parentClassLoader
                : Thread.currentThread().getContextClassLoader();
        this.classLoader = new InMemoryClassLoader(compiledClasses, parent);
    }

    private Class<?> compileToClass(final String className, final String sourceCode)
            throws DynamicCompilerException, ClassNotFoundException {
        // Identical text to a batch-compiled class skips javac: its bytes are still in
        // compiledClasses, or the class is already defined and the loader chain returns it.
        if (sourceCode != null && sourceCode.equals(precompiledSources.get(className))) {
            return loadCompiledClass(className);
        }
        final JavaFileObject sourceFile = new InMemorySourceFile(className, sourceCode);

        // A fresh file manager per call writes every class javac emits, nested ones included,
        // straight into the shared compiledClasses map.
        final InMemoryFileManager fileManager = new InMemoryFileManager(
                compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8),
                compiledClasses);

        final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        final JavaCompiler.CompilationTask task = compiler.getTask(
                null, fileManager, diagnostics, Collections.singletonList("-XDuseUnsharedTable"), 
                null, Collections.singletonList(sourceFile));
        
        final boolean success;
        try {
            // The finally block closes the file manager even when the compiler throws instead of
            // returning false.
            success = task.call();
        } finally {
            try {
                fileManager.close();
            } catch (final IOException ex) {
                // Nothing to keep from a failed close
            }
        }
        if (!success) {
            final String diagMsg = diagnostics.getDiagnostics().stream().map(d -> {
                final String line = d.getLineNumber() != -1 ? "" + d.getLineNumber() : "";
                final String col = d.getColumnNumber() != -1 ? "" + d.getColumnNumber() : "";
                return line + ":" + col + ": " + d.getKind() + ": " + d.getMessage(null);
            }).collect(Collectors.joining("\n"));
            throw new DynamicCompilerException("Compilation failed.", null, className, diagMsg);
        }

        // This class replaces a precompiled one of the same name.
        precompiledSources.remove(className);
        // Removing the entry first also stops the equality check at the top from returning this
        // replacement for the old precompiled text.
        return loadCompiledClass(className);
    }

    /**
     * A loader defines a name only once. Bytes waiting for a name already loaded are a newer class
     * of that name, so a new loader defines it; the classes loaded before keep their loader.
     */
    private synchronized Class<?> loadCompiledClass(final String className) throws ClassNotFoundException {
        // Example: Foo was defined by loader A, so its bytes left the map; compiling Foo again
        // puts new bytes there while A still holds the old Foo. Loader B is then made with A's
        // parent and chained to A, and B defines the new Foo.
        if (compiledClasses.containsKey(className) && classLoader.isLoaded(className)) {
            final InMemoryClassLoader previous = classLoader;
            classLoader = new InMemoryClassLoader(compiledClasses, previous.getParent());
            classLoader.previous = previous;
        }
        // loadClass asks the parent first; only names the parent lacks reach findClass of the
        // in-memory loader.
        return classLoader.loadClass(className);
    }
    
    /**
     * Synchronized on the class, as reset is, so concurrent first calls create a single instance.
     */
    private static synchronized DynamicCompiler getDynamicCompiler() {
        if (singleton != null) {
            return singleton;
        }
        singleton = new DynamicCompiler();
        return singleton;
    }
    
    public static synchronized void reset() {
        singleton = new DynamicCompiler();
    }
 
    public static Class<?> compile(final String fullName, final String sourceCode)
            throws DynamicCompilerException, ClassNotFoundException {
        
        return getDynamicCompiler().compileToClass(fullName, sourceCode);
    }

    /**
     * Compile a batch of sources that are expected to reference each other. Sources
     * that cannot be compiled (e.g. due to missing references) are skipped and can
     * be retried later via {@link #compile(String, String)}.
     *
     * @return the number of sources successfully compiled
     */
    public static int precompile(final Map<String, String> sources) {
        return getDynamicCompiler().precompileAll(sources);
    }

    private final Map<String, String> precompiledSources = new ConcurrentHashMap<>();

    /**
     * Returns how many sources compiled in the run that succeeded, or 0 if no run succeeded or
     * anything threw.
     */
    private int precompileAll(final Map<String, String> sources) {
        // Maps each source URI back to its class name, because diagnostics identify files, not
        // class names.
        final Map<URI, String> classNames = new HashMap<>();
        final Map<String, JavaFileObject> remaining = new HashMap<>();
        for (final Map.Entry<String, String> source : sources.entrySet()) {
            try {
                // URI.create rejects names that form no valid URI and a null name fails in
                // replace; such entries are left out of the batch.
                final JavaFileObject file = new InMemorySourceFile(source.getKey(),
                        source.getValue());
                classNames.put(file.toUri(), source.getKey());
                remaining.put(source.getKey(), file);
            } catch (final RuntimeException ex) {
                // Skip invalid arguments
            }
        }

        // Compile the remaining sources together; after a failed run, drop every
        // source that reported an error and try again with the rest. Compiled
        // classes are kept only when a whole run succeeds.
        try (final StandardJavaFileManager standardFileManager = compiler.getStandardFileManager(
                null, null, StandardCharsets.UTF_8)) {
            while (!remaining.isEmpty()) {
                // A fresh map per run keeps bytes from a failed run out of compiledClasses.
                final Map<String, byte[]> runClasses = new ConcurrentHashMap<>();
                final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
                final JavaCompiler.CompilationTask task = compiler.getTask(
                        null, new InMemoryFileManager(standardFileManager, runClasses), diagnostics,
                        Collections.singletonList("-XDuseUnsharedTable"), null, new ArrayList<>(remaining.values()));
                if (task.call()) {
                    compiledClasses.putAll(runClasses);
                    for (final String className : remaining.keySet()) {
                        // The stored text is what the equality check in compileToClass compares
                        // against.
                        precompiledSources.put(className, sources.get(className));
                    }
                    // Counts sources, not classes; one source may yield several class files.
                    return remaining.size();
                }
                boolean removed = false;
                // Example: sources A, B and C with an error in C. The first run fails and C is
                // removed; the second run compiles A and B, returns 2, and only A and B are
                // recorded.
                for (final Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                    if (diagnostic.getKind() == Diagnostic.Kind.ERROR && diagnostic.getSource() != null) {
                        final String className = classNames.get(diagnostic.getSource().toUri());
                        if (className != null && remaining.remove(className) != null) {
                            removed = true;
                        }
                    }
                }
                // If no error could be traced to a remaining source, another run would fail the
                // same way, so the batch gives up with 0.
                if (!removed) {
                    return 0;
                }
            }
        } catch (final Exception ex) {
            // Ignore compilation failures; sources will be retried individually
        }
        return 0;
    }

    private static class InMemorySourceFile extends SimpleJavaFileObject {
        private final String content;

        InMemorySourceFile(final String className, final String content) {
            super(URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                    JavaFileObject.Kind.SOURCE);
            this.content = content;
        }

        @Override
        public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
            return content;
        }
    }

    private static class InMemoryCompiledFile extends SimpleJavaFileObject {
        private final Map<String, byte[]> classMap;
        private final String className;

        InMemoryCompiledFile(final String className, final Map<String, byte[]> classMap) {
            super(URI.create("bytes:///" + className), JavaFileObject.Kind.CLASS);
            this.className = className;
            this.classMap = classMap;
        }

        @Override
        public OutputStream openOutputStream() {
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    // javac closes the stream after writing a class file, so the complete bytes
                    // appear in the map under the binary name, such as com.a.B$C for a nested
                    // class.
                    classMap.put(className, toByteArray());
                }
            };
        }
    }

    private static class InMemoryFileManager extends
            ForwardingJavaFileManager<StandardJavaFileManager> {
        private final Map<String, byte[]> classMap;

        InMemoryFileManager(
                final StandardJavaFileManager delegate,
                final Map<String, byte[]> classMap) {
            super(delegate);
            this.classMap = classMap;
        }

        @Override
        public JavaFileObject getJavaFileForOutput(
                final JavaFileManager.Location location,
                final String className,
                final JavaFileObject.Kind kind,
                final FileObject sibling) {
            // Every output goes to memory whatever its location or kind; className is the binary
            // name javac supplies.
            return new InMemoryCompiledFile(className, classMap);
        }
    }

    private static class InMemoryClassLoader extends ClassLoader {
        private final Map<String, byte[]> classMap;
        private InMemoryClassLoader previous;

        InMemoryClassLoader(final Map<String, byte[]> classMap, final ClassLoader parent) {
            super(parent);
            this.classMap = classMap;
        }

        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            // Bytes are removed once defined because a loader defines a name only once; bytes that
            // later reappear for that name tell loadCompiledClass a new version exists.
            final byte[] bytes = classMap.get(name);
            if (bytes != null) {
                final Class<?> cls = defineClass(name, bytes, 0, bytes.length);
                classMap.remove(name);
                return cls;
            }
            // Classes defined by an earlier loader, whose bytes are gone, come from that loader.
            if (previous != null) {
                final Class<?> cls = previous.definedClass(name);
                if (cls != null) {
                    return cls;
                }
            }
            // With nothing in memory or in earlier loaders, ClassLoader.findClass throws
            // ClassNotFoundException.
            return super.findClass(name);
        }

        private Class<?> definedClass(final String name) {
            final Class<?> cls = findLoadedClass(name);
            // Walks the chain from newest to oldest, returning the first class of that name found,
            // or null past the oldest loader.
            return cls != null || previous == null ? cls : previous.definedClass(name);
        }

        boolean isLoaded(final String name) {
            // True only if the JVM has recorded this loader as the loader of that name.
            return findLoadedClass(name) != null;
        }
    }
}
