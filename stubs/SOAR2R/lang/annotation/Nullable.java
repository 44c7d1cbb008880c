// Small stand-in for the outside Nullable annotation, which no registry serves: marks what may be null.
package SOAR2R.lang.annotation;

public @interface Nullable
{
}
