package by.peltelin.crypto.util;

import by.peltelin.crypto.pkcs11.provider.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.Debug;

/**
 * Native library loader.
 *
 * The purpose of NLL is to load native libraries in a uniform way
 * across different installations and platforms.
 *
 * There are two strategies of native library loading: <b>shared-mode</b> and <b>embedded resource</b>.
 *
 * In shared-mode
 * all provider clients share common native libraries of the same version.
 * The libraries are searched in the following places:
 * <code>java.library.path</code>,
 * <code>sun.boot.library.path</code>,
 * <code>LD_LIBRARY_PATH</code> (<code>PATH</code> under Windows)
 * (or in the current folder if the directory is not specified in these path declarations).
 *
 * In case of <b>embedded resource</b> strategy native libraries are embedded
 * with the provider and extracted into the temporary folder.
 * Different versions of native libraries can co-exist in this case.
 * The provider clients should use their respective versions
 * of loaded native libraries only.
 *
 * By default NLL uses embedded native resources strategy.
 * In order to use shared-mode run with the following command line parameter:
 * <code>
 * -Dby.peltelin.loader.shared=true
 * </code>
 */
public abstract class NativeLibraryLoader {

	/**
	 * Factory method for getting the native library loader instance.
	 *
	 * @param name should not be null
	 * @return loader
	 * @throws IOException
	 */
	public static synchronized NativeLibraryLoader getInstance(String name) throws IOException {
		// A null name returns null instead of throwing.
		if (name == null)
			return null;
	
		// A loader matches either the requested name or its generated directory name, so
		// "name-<hex>" finds the same loader as "name".
		for (NativeLibraryLoader next : instances)
		    if (next.getName().equals(name) || name.equals(next.getGeneratedName()))
		        return next;

		NativeLibraryLoader nll = null;
		
	    // The mode is read once at class initialisation, so every loader in the JVM uses the same
	    // strategy.
	    if (NativeLibraryLoader.SHARED_MODE)
	    	nll = new SharedNativeLibraryLoader(name);
	    else
	    	nll = new EmbeddedResourceNativeLibraryLoader(name);
	    
	    // Loaders are never removed; after close the instance is still returned for its name.
	    instances.add(nll);
		return nll;
	}

	/**
	 * Loads OS-dependent native library with the specified library name.
	 *
	 * @param libname OS-independent library name
	 * @return the name of the extracted native library
	 * @throws IOException
	 */
	public String loadLibrary(String libname) throws IOException {
		return loadLibrary(libname, false);
	}

	/**
	 * Load a native library with the specified library name.
	 *
	 * @param libname OS-dependent library name
	 * @param isOSDependentName - if true, allows loading a specific OS-dependent binary
	 * (e.g. libreaderspi32.so.0). Otherwise tries to load an OS-dependnet binary that best matches the current OS
	 * @return the name of the extracted native library
	 * @throws IOException
	 */
	public abstract String loadLibrary(String libname, boolean isOSDependentName) throws IOException;

	/**
	 * Loads OS-dependent native library with the specified library name and
	 * guarantees that each call to this method yields a distinct library instance.
	 *
	 * @param libname library name
	 * @return the name of the extracted native library
	 * @throws IOException
	 */
	public abstract String loadLibraryUniquely(String libname) throws IOException;

	/**
	 * Returns true if this implementation supports loading a distinct instance for each call to loadLibraryUniquely
	 */
	public abstract boolean isUniqueSupported();

	/**
	 * Loads a resource with the specified resource name.
	 *
	 * @param resourceName resource name
	 * @return the name of the extracted native library
	 * @throws IOException
	 */
	public abstract String loadResource(String resourceName) throws IOException;

	/**
	 * Returns true if the current operating system is a version of Windows.
	 */
	public boolean isWin() {
		return isWin;
	}

	/**
	 * Returns true if the current operating system is thr version of Solaris.
	 */
	public boolean isSolaris() {
		return isSolaris;
	}

	/**
	 * Returns the generated name for the resources deployed for the current provider instance.
	 */
	public String getGeneratedName() {
		return generatedName;
	}

	/**
	 * Returns the name of the current loader instance.
	 *
	 * @return name, not null
	 * @see NativeLibraryLoader#getInstance(String)
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Performs cleanup, such as resource release
	 */
	public void close() {
		/* do nothing */
	}

	/**
	 * Allow derrived classes to instantianate
	 */
	protected NativeLibraryLoader(String name) throws IOException {
		this.name = name;
		if (debug != null)
			Util.log(debug, "created, name: "+name+", class: "+this.getClass().getName());

		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch");

		// Only x86 and i386 count as 32-bit; every other architecture selects the 64-bit resource
		// folders.
		is32bit = osArch.equalsIgnoreCase("x86") || osArch.equalsIgnoreCase("i386");
		if (debug != null)
			Util.log(debug, "os.arch: "+osArch+", is32bit: "+is32bit);

		isWin = osName.indexOf("win") >= 0;
		isSolaris = osName.indexOf("solaris") >= 0;
	}

	protected String[] getOSSpecificLibraryNames(String libname) {
		ArrayList<String> names = new ArrayList<String>(4);
			
		// Order matters because the first candidate found wins. For "foo": Windows tries "foo.dll"
		// then "libfoo.dll"; elsewhere it tries "libfoo.so" then "libfoo.so.0", Solaris included.
		if (isWin) {
			names.add(libname+LIB_SUFFIX_WIN);
			names.add(LIB_PREFIX+libname+LIB_SUFFIX_WIN);
		} else {
			names.add(LIB_PREFIX+libname+LIB_SUFFIX_LINUX);
			names.add(LIB_PREFIX+libname+LIB_SUFFIX_LINUX0);
		}
			
		return  names.toArray(new String[0]);
	}
	
	/**
	 * Load the library with the specified file path if it is not currently loaded.
	 */
	protected String loadCached(String path) {
		// The cache records paths only and is per loader; the native load below runs in either
		// case.
		if (!cache.contains(path)) {
			if (debug != null)
				Util.log(debug, "library was not cached");
			cache.add(path);
		} else
			if (debug != null)
				Util.log(debug, "library already cached");
		
		if (debug != null)
			Util.log(debug, "invoking native loader");
		// A repeated System.load of a path already loaded by the same class loader is ignored, so
		// calling it again is harmless.
		System.load(path);
		
		if (debug != null)
			Util.log(debug, "library loaded successfully");
		
		return path;
	}

	// constants
	
	private static final String LIB_SUFFIX_LINUX0 = ".so.0";
	private static final String LIB_SUFFIX_LINUX = ".so";
	private static final String LIB_SUFFIX_WIN = ".dll";
	private static final String LIB_PREFIX = "lib";
	/**
	 * Any value other than exactly "true" selects the embedded strategy.
	 */
	private static final boolean SHARED_MODE = "true".equals(System.getProperty("by.peltelin.loader.shared"));

	// fields
	
	/** Is a version of Windows */
	protected final boolean isWin;

	/** Is a version of Solaris */
	protected final boolean isSolaris;

	/**
	 * Whether operating system is 32 bit or 64 bit.
	 * Returns true if the operating system is 32 bit. 
	 */
	protected final boolean is32bit;

	protected final List<String> cache = new ArrayList<String>();

	private final static Debug debug = Debug.getInstance("nativeloader");

	private static final List<NativeLibraryLoader> instances = Collections.synchronizedList(new ArrayList<NativeLibraryLoader>());
	private String name;
	
	/**
	 * Name of this driver generated for uniqueness
	 */
	protected String generatedName;
	
	// library loaders
	
	private static class EmbeddedResourceNativeLibraryLoader extends NativeLibraryLoader {

		private static final String PREFIX_WIN = "win";
		private static final String PREFIX_LINUX = "linux";
		private static final String PREFIX_SOLARIS = "solaris";
		private static final String POSTFIX_32 = "32";
		private static final String POSTFIX_64 = "64";

		/**
		 * When set, resources are taken from the "/debug/" subtree instead.
		 */
		private static final boolean DEBUG_MODE = "true".equals(System.getProperty("by.peltelin.loader.embedded.alwaysDebug"));

		/**
		 * The temporary directory where native resources are stored
		 */
		private final File directory;
		private RandomAccessFile lockFile;
		private FileLock lock;

		protected EmbeddedResourceNativeLibraryLoader(String name) throws IOException {
			super(name);

			// The directory is fixed for the loader's lifetime and stays locked until close or
			// finalization.
			directory = getTempDirectory();

			if (debug != null) {
				Util.log(debug, "native libraries directory: "+directory.getAbsolutePath());
				Util.log(debug, "native libraries directory exists: "+directory.exists());
			}

			// Exit-time deletion runs in reverse registration order, so files registered later go
			// first; the directory is removed only if it is empty by then.
			directory.deleteOnExit();
		}

		@Override
		public synchronized String loadLibrary(String libname, boolean isOSDependentName) throws IOException {
			if (debug != null)
				Util.log(debug, "loading library: "+libname+", isOSDependentName: "+isOSDependentName);

			String[] libraryNames = isOSDependentName ? new String[]{libname} : getOSSpecificLibraryNames(libname);
				
			for (String libraryName : libraryNames) {
					String resource = getResource(libraryName);
					if (debug != null)
						Util.log(debug, "looking for resource: " + resource);

					URL resourceURL = this.getClass().getResource(resource);
					if (debug != null)
						Util.log(debug, "resource URL: " + resourceURL);

				InputStream is = this.getClass().getResourceAsStream(resource);
				if (is == null)
					continue;

				File tempNativeLib = getTempFile(libraryName);
				String destinationLibrary = tempNativeLib.getAbsolutePath();
				if (debug != null)
					Util.log(debug, "destination library file: "+destinationLibrary);

				// An existing file is reused only if this loader extracted it earlier; otherwise
				// it is overwritten.
				if (cache.contains(destinationLibrary) && tempNativeLib.exists()) {
					if (debug != null)
						Util.log(debug, "library already extracted");
				} else {
					if (debug != null)
						Util.log(debug, "library was not extracted");
					FileOutputStream os = new FileOutputStream(tempNativeLib);
					copyAndClose(is, os);
				}
				
				return loadCached(destinationLibrary);
			}

			throw new IOException("could not load library: "+libname);
		}

		private String getResource(String libraryName) {
			// Example: "libfoo.so" on 64-bit Linux gives "/linux64/libfoo.so", or
			// "/debug/linux64/libfoo.so" in debug mode.
			StringBuilder sb = new StringBuilder("/");

			if (DEBUG_MODE)
				sb.append("debug/");

			if (isWin)
				sb.append(PREFIX_WIN);
			else if (isSolaris)
				sb.append(PREFIX_SOLARIS);
			else
				sb.append(PREFIX_LINUX);

			if (is32bit)
				sb.append(POSTFIX_32);
			else
				sb.append(POSTFIX_64);

			sb.append("/").append(libraryName);
			return sb.toString();
		}

		private final File getTempDirectory() throws IOException {
			String tempRoot = System.getProperty("java.io.tmpdir");
			File commonDirectory = new File(tempRoot, this.getName());

			return lockDirectory(commonDirectory);
		}

		private File lockDirectory(File dir) throws FileNotFoundException, IOException {
			// 1. create a fresh directory; an already existing one is not reused
			if (!dir.mkdir() && dir.exists()) {
				String root = System.getProperty("java.io.tmpdir");
				return lockDirectory(new File(root, getName() + "-" + generateUniqueString()));
			}

			// If mkdir failed and the directory does not exist, creating the lock file throws
			// IOException.
			File file = new File(dir, "lock");
			if (!file.exists())
				file.createNewFile();

			lockFile = new RandomAccessFile(file, "rw");
			FileChannel channel = lockFile.getChannel();
			// tryLock returns null when another process holds the lock, which keeps each directory
			// exclusive to one loader.
			lock = channel.tryLock();

			if (lock != null) {
				// The generated name is either the plain name or "name-<hex>", matching the
				// directory actually used.
				generatedName = dir.getName();
				return dir;
			}

			// 2. directory is locked elsewhere: retry with a uniquely named one
			String tempRoot = System.getProperty("java.io.tmpdir");
			String hexString = generateUniqueString();
			String dirName = getName() + "-" + hexString;

			return lockDirectory(new File(tempRoot, dirName));

		}

		private void unlock() {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					if (debug != null) {
						Util.log(debug, "error releasing NLL lock");
						e.printStackTrace();
					}
				}
			}

			if (lockFile != null) {
				try {
					lockFile.close();
				} catch (IOException e) {
					if (debug != null) {
						Util.log(debug, "error closing NLL lock file");
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			unlock();
		}

		@Override
		public void close() {
			super.close();

			unlock();
		}

		/**
		 * The suffix comes from 4 random bytes, so collisions with other loaders' directories are
		 * unlikely but possible; a collision only causes another retry.
		 */
		private String generateUniqueString() {
			SecureRandom secureRandom = new SecureRandom();
			byte[] bs = new byte[4];
			secureRandom.nextBytes(bs);
			String hexString = ByteArrayUtil.toHexString(bs);
			return hexString;
		}
		
		public String loadResource(String path) throws IOException {
			if (path == null)
				throw new IllegalArgumentException("path should not be null");

			// A leading slash is stripped so the path works both as a file path relative to the
			// directory and, re-prefixed, as a classpath resource.
			if (path.startsWith("/"))
				path = path.substring(1);

			if (debug != null)
				Util.log(debug, "loading resource: "+path);

				URL resourceURL = this.getClass().getResource("/" + path);
				if (debug != null)
					Util.log(debug, "resource URL: "+resourceURL);

				InputStream is = this.getClass().getResourceAsStream("/" + path);
				if (is == null)
					throw new IOException("could not find resource: "+path);

			File tempResource = getTempFile(path);
			String destination = tempResource.getAbsolutePath();

			if (debug != null)
				Util.log(debug, "extracting to file: "+destination);

				// An existing file is kept as is, so repeated calls return the same path without
				// re-extracting.
				if (!tempResource.exists()) {
					if (debug != null)
						Util.log(debug, "resource file does not exist");
					FileOutputStream os = new FileOutputStream(tempResource);
					copyAndClose(is, os);
				} else if (debug != null)
						Util.log(debug, "resource file already exists");

			return destination;
		}

		private void copyAndClose(InputStream is, OutputStream os) throws IOException {
			final byte[] buffer = new byte[1024]; // 1K
			long count = 0;
			int len;

			// read returns -1 only at end of stream; a zero-length read just loops again.
			while ((len = is.read(buffer)) >= 0) {
				count += len;
				os.write(buffer, 0, len);
			}

			if (debug != null)
				Util.log(debug, "extracted bytes: "+count);

			is.close();
			os.close();
		}

		File getUniqueTempFile(String path) throws IOException {
			// The random part goes before the last dot, e.g. "libfoo.so" becomes
			// "libfoo-<hex>.so". The name must contain a dot, or substring throws.
			int lastIndexOf = path.lastIndexOf('.');

			path = path.substring(0, lastIndexOf) + "-"
					+ generateUniqueString() + path.substring(lastIndexOf);

			File tempFile = createTempFile(path);
			tempFile.deleteOnExit();

			return tempFile;
		}

		File getTempFile(String path) throws IOException {
			File tempFile = createTempFile(path);
			tempFile.deleteOnExit();

			return tempFile;
		}

		private File createTempFile(String path) throws IOException {
			// Nested resource paths get their parent folders created under the loader's directory.
			File file = new File(directory, path);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			return file;
		}

		@Override
		public String loadLibraryUniquely(String libname) throws IOException {
			if (debug != null)
				Util.log(debug, "loading library uniquely: "+libname);

			String[] libraryNames = getOSSpecificLibraryNames(libname);
				
			for (String libraryName : libraryNames) {
					String resource = getResource(libraryName);
					if (debug != null)
						Util.log(debug, "looking for resource: "+resource);

					URL resourceURL = this.getClass().getResource(resource);
					if (debug != null)
						Util.log(debug, "resource URL: "+resourceURL);

				InputStream is = this.getClass().getResourceAsStream(resource);
				if (is == null)
					continue;

				boolean tryNonUnique = true;

				File tempNativeLib;
				String destinationLibrary;

				// The plain name is tried first. While this loader has already loaded that path,
				// random names are drawn, so each call loads a separate file and hence a separate
				// native instance.
				do {
					tempNativeLib = tryNonUnique ? getTempFile(libraryName) : getUniqueTempFile(libraryName);
					tryNonUnique = false;

					destinationLibrary = tempNativeLib.getAbsolutePath();
					if (debug != null)
						Util.log(debug, "destination library file: "+destinationLibrary);

						if (cache.contains(destinationLibrary)) {
							if (debug != null)
								Util.log(debug, "library already extracted, trying again");
						}
				} while (cache.contains(destinationLibrary));

				if (debug != null)
					Util.log(debug, "library was not extracted");
				FileOutputStream os = new FileOutputStream(tempNativeLib);
				copyAndClose(is, os);
				return loadCached(destinationLibrary);
			}

			throw new IOException("could not load library: "+libname);
		}

		public boolean isUniqueSupported() {
			return true;
		}
	}

	private static class SharedNativeLibraryLoader extends NativeLibraryLoader {
		
		protected SharedNativeLibraryLoader(String name) throws IOException {
			super(name);

			// Generated and plain names are equal here, so lookup by either finds this loader.
			generatedName = name;
		}

		/**
		 * Load a native library with the specified library name.
		 *
		 * @param libname OS-dependent library name
		 * @param isOSDependentName - if true, allows loading a specific OS-dependent binary
		 * (e.g. libreaderspi32.so.0). Otherwise tries to load an OS-dependnet binary that best matches the current OS
		 * @throws IOException
		 */
		public synchronized String loadLibrary(String libname, boolean isOSDependentName) throws IOException {
			if (debug != null)
				Util.log(debug, "loading library: "+libname+", isOSDependentName: "+isOSDependentName);

				// Search order: java.library.path, then sun.boot.library.path, then PATH or
				// LD_LIBRARY_PATH. The first existing file is loaded.
				String[] usrPaths = initializePath(System.getProperty("java.library.path", ""));
				String[] sysPaths = initializePath(System.getProperty("sun.boot.library.path", ""));
	
			String result = null;

				result = tryPaths(usrPaths, libname, isOSDependentName);
				if (result == null)
						result = tryPaths(sysPaths, libname, isOSDependentName);
				if (result == null)
					try {
						// Only for the environment path, any Error, including a failed native
						// load, is swallowed and ends in the IOException below. Errors from the
						// two earlier paths propagate.
						String osPath = System.getenv(isWin ? "PATH" : "LD_LIBRARY_PATH");
						if (osPath != null) {
							String[] osPaths = initializePath(osPath);
							result = tryPaths(osPaths, libname, isOSDependentName);
						}
					} catch(Error e) {
						// ignore on failure
					}

				if (result == null)
					throw new IOException("could not load library: "+libname);

				return result;
		}
		
		private String tryPaths(String[] paths, String libname, boolean isOSDependentName) {
			String[] names = isOSDependentName ? new String[]{libname} : getOSSpecificLibraryNames(libname);
				
			for (String path : paths)
				for (String name : names) {
					File f = new File(path, name);
			
					if (debug != null)
						Util.log(debug, "looking for library at: "+f.getAbsolutePath());

						// Only existence is checked; a file that exists but fails to load throws
						// from loadCached.
						if (f.exists())
							return loadCached(f.getAbsolutePath());
				}

			return null;
		}

		/**
		 * Shared mode extracts nothing and returns null.
		 */
		public String loadResource(String resourceName) throws IOException {
			return null;
		}
		
		/**
		 * @param ldpath e.g. System.getProperty("java.library.path")
		 * @return
		 */
		private static String[] initializePath(String ldpath) {
			/* Parse the library path into components. */
			String ps = File.pathSeparator;
			// Splits on the platform separator. On Unix, "/a::/b" gives {"/a", ".", "/b"}, ""
			// gives {""}, and "/a:" gives {"/a", ""}. A trailing empty segment is kept empty, not
			// turned into ".".
			int ldlen = ldpath.length();
			int i, j, n;

			// First pass only counts separators to size the array: n separators give n + 1
			// segments.
			for (i = ldpath.indexOf(ps), n = 0; i >= 0; n++, i = ldpath.indexOf(ps, i + 1)) {
				;
			}
			String[] paths = new String[n + 1];
			for (i = n = 0, j = ldpath.indexOf(ps); j >= 0; n++, i = j + 1, j = ldpath.indexOf(ps, i)) {
				if (j - i > 0) {
					paths[n] = ldpath.substring(i, j);
				} else if (j - i == 0) {
					paths[n] = ".";
				}
			}
			paths[n] = ldpath.substring(i, ldlen);
			return paths;
		}

		@Override
		public String loadLibraryUniquely(String libname) throws IOException {
			// Callers must check isUniqueSupported first; this mode always throws.
			throw new UnsupportedOperationException();
		}

		public boolean isUniqueSupported() {
			return false;
		}
	}
}
