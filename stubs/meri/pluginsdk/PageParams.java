/*
 * Stand-in for the host's plugin SDK: parameters of a page request.
 */
package meri.pluginsdk;

public class PageParams {
}
