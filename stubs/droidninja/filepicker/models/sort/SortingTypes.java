// Stand-in for the picker library's SortingTypes: how the document list is sorted; the app asks
// for sorting by name.
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    name
}
