// Stand-in for Bukkit's Ageable block data (crops).
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    void setAge(int age);
    int getMaximumAge();

    /** A crop's age. */
    class Crop implements Ageable {
        private int age;
        private final int max;

        public Crop(int age, int max) {
            this.age = age;
            this.max = max;
        }

        public int getAge() { return age; }
        /**
         * No range check is made here, whereas Bukkit rejects an age outside 0 to the maximum.
         */
        public void setAge(int age) { this.age = age; }
        public int getMaximumAge() { return max; }
        public Crop clone() { return new Crop(age, max); }
    }
}
