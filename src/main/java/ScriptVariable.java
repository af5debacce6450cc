/**
 * A script variable: a name declared by command '7' and its integer value.
 */
public class ScriptVariable {
	String name;
	int value;
}
