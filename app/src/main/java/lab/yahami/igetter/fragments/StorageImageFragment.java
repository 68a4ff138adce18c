/*
 * Declares StorageImageFragment, an empty class with no members or fields.
 */
package lab.yahami.igetter.fragments;

public class StorageImageFragment {
}
