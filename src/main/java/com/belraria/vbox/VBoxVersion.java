package com.belraria.vbox;

/**
 * VirtualBox version information
 * <p>
 * The central use of this class is via the
 * <code>compareTo()</code> methods.
 */
public final class VBoxVersion implements Comparable<VBoxVersion> {
	
	/**
	 * Fixed reference points for version checks, built with build 0 and no tag.
	 */
	public static final VBoxVersion VERSION30 = new VBoxVersion(3,0,0);
	public static final VBoxVersion VERSION31 = new VBoxVersion(3,1,0);
	public static final VBoxVersion VERSION32 = new VBoxVersion(3,2,0);
	public static final VBoxVersion VERSION40 = new VBoxVersion(4,0,0);
	/**
	 * Alias of VERSION40. Any check against LATEST_VERSION moves when this is pointed at a newer
	 * constant.
	 */
	public static final VBoxVersion LATEST_VERSION = VERSION40;

	private final int major;
	private final int minor;
	private final int micro;
	private final int build;
	private final String buildTag;

	/**
	 * Create a VBoxVersion for the specified major, minor,
	 * micro, and build.
	 * <p>
	 * Use this constructor to supply the complete version
	 * information, including the build revision and build tag.
	 * <p>
	 * If there is no build information, use the constructor
	 * with only the major, minor and micro numbers.
	 * <p>
	 * @see #VBoxVersion(int major, int minor, int micro)
	 * 
	 * @param major
	 * @param minor
	 * @param micro
	 * @param build
	 * @param buildTag inserted with an "_" before "r" as in 3.0.0_SomeTag
	 */
	public VBoxVersion(int major, int minor, int micro, int build, String buildTag) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.build = build;
		this.buildTag = buildTag;
	}

	/**
	 * Create a VBoxversion for the specified major, minor,
	 * and micro values.
	 * <p>
	 * Use this constructor when there is no build information,
	 * for example, "3.0.4".
	 * <p>
	 * If there is build information, use the constructor
	 * that takes the build numbers.
	 * <p>
	 * @see #VBoxVersion(int major, int minor, int micro, int build, String buildTag)
	 *  
	 * @param major
	 * @param minor
	 * @param micro
	 */
	public VBoxVersion(int major, int minor, int micro) {
		// Build is 0 and the tag is null. A version that has a build number therefore compares
		// greater than this one under compareTo(): 3.0.0r12345 > 3.0.0.
		this(major,minor,micro,0,null);
	}

	/**
	 * Returns the version's major value
	 * 
	 * @return int The version's major value
	 */
	final public int getMajor() {
		return major;
	}

	/**
	 * Returns the version's minor value
	 * 
	 * @return int The version's minor value
	 */
	final public int getMinor() {
		return minor;
	}

	/**
	 * Returns the version's micro value
	 * 
	 * @return int The version's micro value
	 */
	final public int getMicro() {
		return micro;
	}

	/**
	 * Returns the version's build revision value
	 * 
	 * @return int The version's build revision value
	 */
	final public int getBuild() {
		return build;
	}

	/**
	 * Returns the version's build tag value
	 * @return String The version's build tag value
	 */
	final public String getBuildTag() {
		return buildTag;
	}

	/**
	 * Compares this object to the specified object.
	 * The build tag is not compared.
	 * 
	 * @param o The object to compare this
	 *        <code>VBoxVersion</code> against
	 * @return <code>true</code> if equal, else <code>false</code>
	 */
	final public boolean equals(Object o) {
		// equals() and hashCode() use major, minor, micro and build but never buildTag. Two
		// versions that differ only in tag are equal and hash alike.
		if (o == this) {
			return true;
		}
		if (!(o instanceof VBoxVersion)) {
			return false;
		}
		VBoxVersion v = (VBoxVersion) o;
		if (major != v.major) {
			return false;
		}
		if (minor != v.minor) {
			return false;
		}
		if (micro != v.micro) {
			return false;
		}
		return build == v.build;
	}
	
	/**
	 * Method to determine if another VBoxVersion is
	 * equal to this one.
	 * 
	 * @return int 0 for equal, -1 for less than, and 1 for greater than
	 */
	final public int compareTo(VBoxVersion v) {
		// Fields are compared from most to least significant, and the first difference decides.
		// 3.0.4r50000 < 3.1.0r1 because minor is checked before build.
		int result = compare(major,v.major);
		if (result != 0) {
			return result;
		}
		result = compare(minor,v.minor);
		if (result != 0) {
			return result;
		}
		result = compare(micro,v.micro);
		if (result != 0) {
			return result;
		}
		return compare(build,v.build);
	}
	
	/**
	 * Method to determine if the major, minor, and micro
	 * fields of another VBoxVersion are equal to this one.
	 * 
	 * @return int 0 for equal, -1 for less than, and 1 for greater than
	 */
	final public int compareMajorMinorMicro(VBoxVersion v) {
		// Ignores build, so 4.0.0r123 compares 0 against VERSION40.
		int result = compare(major,v.major);
		if (result != 0) {
			return result;
		}
		result = compare(minor,v.minor);
		if (result != 0) {
			return result;
		}
		return compare(micro,v.micro);
	}

	/**
	 * Method to determine if the given major, minor, and micro
	 * values are equal to this one's.
	 * 
	 * @return int 0 for equal, -1 for less than, and 1 for greater than
	 */
	final public int compareMajorMinorMicro(int major, int minor, int micro) {
		// This object's fields are on the left, so a positive result means this version is newer
		// than the given numbers.
		int result = compare(this.major,major);
		if (result != 0) {
			return result;
		}
		result = compare(this.minor,minor);
		if (result != 0) {
			return result;
		}
		return compare(this.micro,micro);
	}

	/**
	 * Method to determine if the major and minor
	 * fields of another VBoxVersion are equal to this one.
	 * 
	 * @return int 0 for equal, -1 for less than, and 1 for greater than
	 */
	final public int compareMajorMinor(VBoxVersion v) {
		// Ignores micro and build: 4.0.2 vs VERSION40 gives 0, and 3.2.12 vs VERSION40 gives -1.
		int result = compare(major,v.major);
		if (result != 0) {
			return result;
		}
		return compare(minor,v.minor);
	}

	/**
	 * Method to determine if the given major and minor
	 * values are equal to this one's.
	 * 
	 * @return int 0 for equal, -1 for less than, and 1 for greater than
	 */
	final public int compareMajorMinor(int major, int minor) {
		int result = compare(this.major,major);
		if (result != 0) {
			return result;
		}
		return compare(this.minor,minor);
	}

	/**
	 * Compare two integers returning <0 if <left> is less
	 * than <right>, returning 0 if <left> is equal to <right>,
	 * and returning >0 if <left> is greater than <right>.
	 */
	private final int compare(int left, int right) {
		// Returns exactly -1, 0 or 1, never a subtraction, so extreme ints cannot overflow into
		// the wrong sign.
		return left > right ? 1 : (left < right ? -1 : 0);
	}

	/**
	 * Returns an integer hashcode value for this object.
	 *  
	 * @return int
	 */
	final public int hashCode() {
		// Must hash the same fields equals() compares. Adding buildTag here alone would break the
		// equals/hashCode contract.
		int hashCode = 17;
		hashCode = hashCode * 31 + major;
		hashCode = hashCode * 31 + minor;
		hashCode = hashCode * 31 + micro;
		hashCode = hashCode * 31 + build;
		return hashCode;
	}

	/**
	 * Returns a <code>String</code> version of the
	 * <code>VBoxVersion</code> object
	 * 
	 * @return String containing <major>.<minor>.<micro>_<buildtag>r<build>
	 */
	final public String toString() {
		// Examples: (3,0,0) gives "3.0". (3,0,4) gives "3.0.4". (3,0,0,12345,"Tag") gives
		// "3.0.0_Tagr12345". Micro is shown whenever it or build is positive. The tag appears even
		// when build is 0: (3,0,0,0,"X") gives "3.0_X".
		return major + "." + minor +
			(micro <= 0 && build <= 0 ? "" : ("." + micro)) +
			(buildTag != null ? ("_" + buildTag) : "") +
			(build > 0 ? ("r" + build) : "");
	}
}
