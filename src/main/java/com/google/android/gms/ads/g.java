/*
 * Builds an anf from the given Context and forwards each call, with its argument or its return
 * value, to that one instance; the a(c_2) overload forwards source.a() rather than source itself.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.c;
import com.google.android.gms.common.internal.u;
import com.google.android.gms.internal.akm;
import com.google.android.gms.internal.anf;

public final class g {
  private final anf a;

  public g(Context context) {
    this.a = new anf(context);
    u.a(context, "Context cannot be null");
  }

  public final void a(a_2 listener) {
    a.a(listener);
    // A listener that is also an akm is passed a second time in that role, and a null listener
    // passes null to both overloads, while any other listener makes no akm call.
    if (listener != null && listener instanceof akm) {
      a.a((akm) listener);
    } else if (listener == null) {
      a.a((akm) null);
    }
  }

  public final void a(c_2 source) {
    a.a(source.a());
  }

  public final void a(c listener) {
    a.a(listener);
  }

  public final void a(String userId) {
    a.a(userId);
  }

  public final void a(boolean isImmersive) {
    a.a(isImmersive);
  }

  public final boolean a() {
    return a.a();
  }

  public final void b(boolean muted) {
    a.b(muted);
  }

  public final boolean b() {
    return a.b();
  }

  public final void c() {
    a.c();
  }
}
