/**
 * Mutable holder of package-visible int fields, each defaulting to zero, with no methods.
 */
class iceObject {
  
    int x,y;
    
    int pos;
    
    int dir;
    int look;
    
    int temp;
    
    int type;
    
}
