// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project calls.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext pContext, FREObject[] pArgs);
}
