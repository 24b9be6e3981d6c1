/*
 * Pairs an ad-space alias, fixed at construction, with a native ad response set later; GetResponse
 * returns null until SetResponse or direct package access assigns one.
 */
package com.taltatia.mortar;

import com.mopub.nativeads.NativeResponse;

class NativeAdUnit {

    private String m_adSpaceAlias;
    NativeResponse m_nativeResponse = null;

    public NativeAdUnit(String alias)
    {
        m_adSpaceAlias = alias;
    }
    public void SetResponse(NativeResponse response)
    {
        m_nativeResponse = response;
    }
    public String GetAdSpaceAlias()
    {
        return m_adSpaceAlias;
    }
    public NativeResponse GetResponse()
    {
        return m_nativeResponse;
    }

}
