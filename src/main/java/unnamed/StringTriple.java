/*
 * Groups three strings; toString prints first, two spaces, third, then second.
 */
package unnamed;

public final class StringTriple {
	public String first;
	public String second;
	public String third;
	
	public final String toString() {
        // For first a, second b and third c this gives "a  c b"; null fields print as null.
        return "" + this.first + " " + " " + this.third + " " + this.second;
    }
}
