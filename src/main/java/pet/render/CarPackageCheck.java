package pet.render;

/**
 * Checks the pet's car id read from a saved state.
 */
public final class CarPackageCheck {
    private CarPackageCheck() {
    }

    /** An id is a short lower-case name; anything else (a path, a stray value) is dropped. */
    public static boolean isKnownCar(String car) {
        // Allows 1 to 32 characters of a-z, 0-9 or '_'. Null, empty, upper case, '/' and '.' all
        // fail.
        return car != null && car.matches("[a-z0-9_]{1,32}");
    }
}
