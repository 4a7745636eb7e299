// Stand-in for the host (the Curios plug-in API): a plain replacement written from the mod's calls, not the real code.
package top.theillusivec4.curios.api;

public class CuriosApi {
}
