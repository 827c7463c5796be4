public class GameScreen2 extends Game {}
