/*
 * Lets header boxes of different kinds be held and told apart through one type.
 */
package atoms;

// A chunk of an AVI (RIFF) file's headers; getType() is its FourCC read as a little-endian int.
interface Box {
   int getType();
}
