/*
 * Prints a single startup line to standard output and then exits.
 */
package sylevex;

public class Main {
    public static void main(String[] args) {

        System.out.println("[PoolPit] java carregado");

    }
}
