/*
 * Holds one contact's nick, email, status code and blocked flag, plus static helpers on a Vector
 * of Contact objects: sortContacts orders a range by email using partition and swapContacts, and
 * binarySearchContacts finds an entry by email prefix.
 */
import java.util.Vector;

public class Contact
 {
   static int OFFLINE = 0;
   static int ONLINE = 1;
   static int AWAY = 2;
   static int BRB = 3;
   static int LUNCH = 4;
   static int ON_PHONE = 5;
   static int BUSY = 6;
   static int IDLE = 7;

   public String  name;
   public String  email;

   public int      status;

   boolean        blocked = false;

   public Contact(String nick, String email, int status)
    { this.name = nick;
      this.email = email;
      this.status = status;
    }

   public void setBlocked(boolean b)
    {
      this.blocked = b;
    }

   public boolean getBlocked()
    {
      return this.blocked;
    }

   /**
    * Quicksort over the inclusive range low..high; it recurses on the left part and loops on the
    * right part, so each split adds only one level of recursion.
    */
   public static void sortContacts (Vector contacts, int low, int high)
    {
      int pivotpoint;

      while (low < high)
       {
         pivotpoint = partition (contacts, low, high);
         sortContacts (contacts, low, pivotpoint - 1);
         low = pivotpoint + 1;
       }
    }

   /**
    * Takes the element at i as pivot and returns its final slot; e.g. with emails c,a,d,b and i=0,
    * j=3, it swaps d with b, then swaps the pivot into index 2, giving b,a,c,d. The backward scan
    * stops at the pivot itself, so n never drops below i.
    */
   public static int partition (Vector contacts, int i, int j)
    {
      Contact pivotitem = (Contact)contacts.elementAt(i);
      int m = i;
      int n = j+1;

      while (m < n)
       {
         while (++m <= j && compareContacts((Contact)contacts.elementAt(m),pivotitem) < 0)
           ;
         while (compareContacts((Contact)contacts.elementAt(--n),pivotitem) > 0)
           ;
         if (m < n)
           swapContacts(contacts,m,n);
       }
      swapContacts(contacts,i,n);
      return n;
    }

   public static void swapContacts (Vector a, int i, int j)
    {
      Contact t;
      t = (Contact)a.elementAt(i);
      a.setElementAt(a.elementAt(j),i);
      a.setElementAt(t,j);
    }

   public static int compareContacts (Contact a, Contact b)
    {
      if (!a.email.equals(b.email))
        return a.email.compareTo(b.email);
      else
        return 0;
    }

   /**
    * Scans from index 0 and returns the first entry whose email starts with the key's email, or -1
    * if none does.
    */
   public static int binarySearchContacts (Vector contacts, Contact key)
    {
      int i = 0;
      while (i < contacts.size())
       {
         Contact cmp;
         cmp = (Contact)contacts.elementAt(i);
         if (cmp.email.startsWith(key.email))
           {
             return i;
           }
         i++;
       }
      return -1;
    }
 }
