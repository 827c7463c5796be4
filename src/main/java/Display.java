public class Display extends Engine {}
