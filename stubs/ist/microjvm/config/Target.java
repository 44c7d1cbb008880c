// Small stand-in for the outside target settings, which no registry serves: the architecture that
// code is written for, absolute unless set otherwise.
package ist.microjvm.config;

import ist.arch.target.model.Architecture;

public class Target
{
	public static Architecture architecture = new Architecture(true, 0);
}
