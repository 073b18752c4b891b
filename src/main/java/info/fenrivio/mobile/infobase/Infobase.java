/*
 * Abstract base that holds a final infobase value object, exposes its code, and leaves the
 * context-dependent init step to each subclass.
 */
package info.fenrivio.mobile.infobase;

import android.content.Context;

import info.fenrivio.mobile.valueobject.InfobaseVo;

public abstract class Infobase<T extends InfobaseVo> {
  
  private final T infobaseVo;
  
  protected Infobase(final T infobaseVo) {
    this.infobaseVo = infobaseVo;
  }
  
  protected T getInfobaseVo() {
    return infobaseVo;
  }

  public String getCode() {
    return infobaseVo.getCode();
  }
  
  abstract void init(Context context);
  
}
