/**
 * Values and tables shared by the classes that implement it.
 */
interface Constants {
}
