/*
 * Declares an empty class with no members, constructor arguments or behavior.
 */
package lab.yahami.igetter.features.javascriptfetching

class MyJavaScriptInterface
