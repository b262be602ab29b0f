// Stand-in for the picker library's SortingTypes (scrambled name b_2): how the document list is
// sorted; the app asks for sorting by name.
package z2;

public enum b_2 {
    name
}
